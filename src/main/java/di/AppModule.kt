package di

import org.koin.dsl.module
import repository.*
import service.*

/** Every repository and service interface bound to its implementation, one instance each. */
val appModule = module {
    single<AccountRepository> { AccountRepositoryImpl() }
    single<AccountingRepository> { AccountingRepositoryImpl() }
    single<AnnexeRepository> { AnnexeRepositoryImpl() }
    single<AttachmentRepository> { AttachmentRepositoryImpl() }
    single<BankAccountRepository> { BankAccountRepositoryImpl(get()) }
    single<BankLabelMappingRepository> { BankLabelMappingRepositoryImpl() }
    single<BankStatementLineRepository> { BankStatementLineRepositoryImpl() }
    single<BenevolatRepository> { BenevolatRepositoryImpl(get(), get()) }
    single<CashRepository> { CashRepositoryImpl(get()) }
    single<CollectionRepository> { CollectionRepositoryImpl(get()) }
    single<CotisantRepository> { CotisantRepositoryImpl() }
    single<CotisationRepository> { CotisationRepositoryImpl(get(), get()) }
    single<DashboardRepository> { DashboardRepositoryImpl(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single<DonationRepository> { DonationRepositoryImpl(get()) }
    single<DonorRepository> { DonorRepositoryImpl() }
    single<EngagementHorsBilanRepository> { EngagementHorsBilanRepositoryImpl() }
    single<FiscalYearRepository> { FiscalYearRepositoryImpl() }
    single<GlobalExpenseRepository> { GlobalExpenseRepositoryImpl(get(), get(), get(), get()) }
    single<GoodsSaleRepository> { GoodsSaleRepositoryImpl(get()) }
    single<ImmobilisationRepository> { ImmobilisationRepositoryImpl(get(), get(), get()) }
    single<ImportBatchRepository> { ImportBatchRepositoryImpl() }
    single<ImportTemplateRepository> { ImportTemplateRepositoryImpl() }
    single<InvoiceRepository> { InvoiceRepositoryImpl(get()) }
    single<LegsRepository> { LegsRepositoryImpl(get(), get(), get()) }
    single<LoanRepository> { LoanRepositoryImpl(get()) }
    single<PartieLieeRepository> { PartieLieeRepositoryImpl() }
    single<PdfService> { PdfServiceImpl(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single<PledgeRepository> { PledgeRepositoryImpl(get(), get()) }
    single<RecurringDonationRepository> { RecurringDonationRepositoryImpl() }
    single<RevenusDiversRepository> { RevenusDiversRepositoryImpl(get(), get(), get()) }
    single<ServiceRepository> { ServiceRepositoryImpl(get()) }
    single<SettingsRepository> { SettingsRepositoryImpl() }
    single<SignatureStampRepository> { SignatureStampRepositoryImpl() }
    single<SubventionRepository> { SubventionRepositoryImpl(get(), get(), get()) }
    single<service.ExcelExportService> { service.ExcelExportServiceImpl(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single<VirtualAccountRepository> { VirtualAccountRepositoryImpl(get(), get(), get(), get()) }
    single<FecExportService> { FecExportServiceImpl(get(), get(), get()) }
    single<BankStatementImportService> { BankStatementImportServiceImpl() }
    single<BackupService> { BackupServiceImpl() }
    single<ResetService> { ResetServiceImpl(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single<ExcelImportService> { ExcelImportServiceImpl(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single<OcrExtractionService> { OcrExtractionServiceImpl() }
}
