package service

import java.util.Base64
import model.SignatureStampType
import repository.AccountingRepository
import repository.AnnexeRepository
import repository.BankStatementLineRepository
import repository.BenevolatRepository
import repository.CashRepository
import repository.CollectionRepository
import repository.CotisationRepository
import repository.DonationRepository
import repository.DonorRepository
import repository.EngagementHorsBilanRepository
import repository.FiscalYearRepository
import repository.GlobalExpenseRepository
import repository.GoodsSaleRepository
import repository.ImmobilisationRepository
import repository.LegsRepository
import repository.LoanRepository
import repository.PartieLieeRepository
import repository.PledgeRepository
import repository.RevenusDiversRepository
import repository.ServiceRepository
import repository.SettingsRepository
import repository.SignatureStampRepository
import repository.SubventionRepository
import repository.VirtualAccountRepository

class PdfServiceImpl(
    private val donationRepo: DonationRepository,
    private val donorRepo: DonorRepository,
    private val collectionRepo: CollectionRepository,
    private val cashRepo: CashRepository,
    private val settingsRepo: SettingsRepository,
    private val globalExpenseRepo: GlobalExpenseRepository,
    private val cotisationRepo: CotisationRepository,
    private val serviceRepo: ServiceRepository,
    private val goodsSaleRepo: GoodsSaleRepository,
    private val loanRepo: LoanRepository,
    private val vaRepo: VirtualAccountRepository,
    private val revenusDiversRepo: RevenusDiversRepository,
    private val pledgeRepo: PledgeRepository,
    private val accountingRepo: AccountingRepository,
    private val immobilisationRepo: ImmobilisationRepository,
    private val fiscalYearRepo: FiscalYearRepository,
    private val benevolatRepo: BenevolatRepository,
    private val bankStatementLineRepo: BankStatementLineRepository,
    private val signatureStampRepo: SignatureStampRepository,
    private val legsRepo: LegsRepository,
    private val subventionRepo: SubventionRepository,
    private val annexeRepo: AnnexeRepository,
    private val partieLieeRepo: PartieLieeRepository,
    private val engagementHorsBilanRepo: EngagementHorsBilanRepository
) : PdfService {

    /**
     * Résout le visuel de signature à utiliser pour un PDF :
     * - stampId = null            => visuel par défaut du type donné
     * - stampId = -1              => pas de signature
     * - autre stampId             => visuel spécifique validé sur le type donné
     */
    private suspend fun resolveSignatureBase64(id: Int?, type: SignatureStampType): String? {
        // The -1 sentinel returns before any repository call, so "no signature" never reaches a
        // lookup.
        if (id != null && id == -1) return null
        // A null id falls back to the default of the given type. If that type has no default, the
        // result is null.
        val stamp = if (id != null) signatureStampRepo.getById(id) else signatureStampRepo.getDefault(type)
        // A stamp found by id but of another type gives no signature rather than an error, so a
        // PDF never carries a stamp meant for another type. The check also covers the default.
        if (stamp == null || stamp.type != type) return null
        // Standard Base64 with padding, not the URL-safe form. Every 3 bytes become 4 characters,
        // so a 300-byte image gives 400 characters.
        return Base64.getEncoder().encodeToString(signatureStampRepo.resolveBytes(stamp))
    }

}
