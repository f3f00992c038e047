package ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import accounting.PcgMapping
import i18n.LocalStrings
import java.util.Calendar
import kotlinx.coroutines.launch
import model.AnnexeDeclaration
import model.EngagementHorsBilan
import model.EngagementType
import model.PartieLiee
import org.koin.compose.koinInject
import repository.AccountingRepository
import repository.AnnexeRepository
import repository.BenevolatRepository
import repository.EngagementHorsBilanRepository
import repository.LegsRepository
import repository.PartieLieeRepository
import repository.SubventionRepository
import service.PdfService
import ui.component.StatCard
import ui.component.formatAmount

/** Annexe : déclaration de l'année, parties liées, engagements hors bilan, chiffres repris, PDF. */
@Composable
fun AnnexeScreen() {
    val strings = LocalStrings.current
    val annexeRepo: AnnexeRepository = koinInject()
    val partieLieeRepo: PartieLieeRepository = koinInject()
    val engagementRepo: EngagementHorsBilanRepository = koinInject()
    val accountingRepo: AccountingRepository = koinInject()
    val subventionRepo: SubventionRepository = koinInject()
    val benevolatRepo: BenevolatRepository = koinInject()
    val legsRepo: LegsRepository = koinInject()
    val pdfService: PdfService = koinInject()
    val scope = rememberCoroutineScope()

    val yearText = remember { mutableStateOf(Calendar.getInstance().get(Calendar.YEAR).toString()) }
    val year = yearText.value.trim().toIntOrNull()
    val activites = remember { mutableStateOf("") }
    val choix = remember { mutableStateOf("") }
    val remunerations = remember { mutableStateOf("") }
    val remunerationsNote = remember { mutableStateOf("") }
    val parties = remember { mutableStateOf<List<PartieLiee>>(emptyList()) }
    val engagements = remember { mutableStateOf<List<EngagementHorsBilan>>(emptyList()) }
    val cards = remember { mutableStateOf(listOf(0.0, 0.0, 0.0, 0.0)) }
    val message = remember { mutableStateOf<String?>(null) }
    // Related-party form: id 0 = new. Same for the commitment form.
    val partieId = remember { mutableStateOf(0) }
    val partieTiers = remember { mutableStateOf("") }
    val partieNature = remember { mutableStateOf("") }
    val partieMontant = remember { mutableStateOf("") }
    val engagementId = remember { mutableStateOf(0) }
    val engagementType = remember { mutableStateOf(EngagementType.RECU) }
    val engagementTiers = remember { mutableStateOf("") }
    val engagementDescription = remember { mutableStateOf("") }
    val engagementMontant = remember { mutableStateOf("") }

    suspend fun reloadLists(y: Int) {
        parties.value = partieLieeRepo.getByYear(y)
        engagements.value = engagementRepo.getByYear(y)
    }

    LaunchedEffect(year) {
        val y = year ?: return@LaunchedEffect
        val declaration = annexeRepo.getDeclaration(y)
        activites.value = declaration?.activitesExercice ?: ""
        choix.value = declaration?.choixComptables ?: ""
        remunerations.value = declaration?.remunerationsDirigeants?.takeIf { it != 0.0 }?.toString() ?: ""
        remunerationsNote.value = declaration?.remunerationsDirigeantsNote ?: ""
        reloadLists(y)
        val yearEnd = Calendar.getInstance().apply { clear(); set(y + 1, Calendar.JANUARY, 1) }.timeInMillis - 1
        cards.value = listOf(
            0.0 - accountingRepo.getAccountBalance(PcgMapping.FONDS_DEDIES.number, yearEnd),
            subventionRepo.sumTranchesByYear(y),
            benevolatRepo.getTotalValorisationForYear(y),
            legsRepo.getAll().filter { Calendar.getInstance().apply { timeInMillis = it.dateReception }.get(Calendar.YEAR) == y }.sumOf { it.valeur },
        )
    }

    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(strings.annexeTitle, style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(yearText.value, { yearText.value = it }, label = { Text(strings.annexeYearField) }, modifier = Modifier.width(120.dp))
            Spacer(Modifier.weight(1f))
            Button(enabled = year != null, onClick = {
                scope.launch { message.value = if (pdfService.generateAnnexe(year!!)) strings.exportSuccess else strings.exportError }
            }) { Text(strings.annexeGeneratePdfButton) }
        }
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(strings.annexeFondsDediesCard, strings.annexeSubventionsCard, strings.annexeCvnCard, strings.annexeLegsCard)
                .forEachIndexed { i, title -> StatCard(title, formatAmount(cards.value[i]), Modifier.weight(1f)) }
        }

        OutlinedTextField(activites.value, { activites.value = it }, label = { Text(strings.annexeActivitesField) }, modifier = Modifier.fillMaxWidth(), minLines = 3)
        OutlinedTextField(choix.value, { choix.value = it }, label = { Text(strings.annexeChoixComptablesField) }, modifier = Modifier.fillMaxWidth(), minLines = 3)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(remunerations.value, { remunerations.value = it }, label = { Text(strings.annexeRemunerationsField) })
            OutlinedTextField(remunerationsNote.value, { remunerationsNote.value = it }, label = { Text(strings.annexeRemunerationsNoteField) }, modifier = Modifier.weight(1f))
        }
        Button(enabled = year != null, onClick = {
            scope.launch {
                val existing = annexeRepo.getDeclaration(year!!)
                annexeRepo.upsertDeclaration(
                    (existing ?: AnnexeDeclaration(year = year)).copy(
                        activitesExercice = activites.value.ifBlank { null },
                        choixComptables = choix.value.ifBlank { null },
                        remunerationsDirigeants = parseEnteredAmount(remunerations.value),
                        remunerationsDirigeantsNote = remunerationsNote.value.ifBlank { null },
                    )
                )
                message.value = strings.annexeSaveDeclarationButton + " ✓"
            }
        }) { Text(strings.annexeSaveDeclarationButton) }

        Text(strings.annexePartiesLieesTitle, style = MaterialTheme.typography.titleMedium)
        for (p in parties.value) Row(
            Modifier.fillMaxWidth().clickable {
                partieId.value = p.id; partieTiers.value = p.tiers; partieNature.value = p.nature; partieMontant.value = p.montant.toString()
            },
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(p.tiers); Text(p.nature, Modifier.weight(1f)); Text(formatAmount(p.montant))
            TextButton(onClick = { scope.launch { partieLieeRepo.delete(p.id); reloadLists(p.year) } }) { Text(strings.delete) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(partieTiers.value, { partieTiers.value = it }, label = { Text(strings.annexePartieLieeTiersField) }, modifier = Modifier.weight(1f))
            OutlinedTextField(partieNature.value, { partieNature.value = it }, label = { Text(strings.annexePartieLieeNatureField) }, modifier = Modifier.weight(1f))
            OutlinedTextField(partieMontant.value, { partieMontant.value = it }, label = { Text(strings.annexePartieLieeMontantField) }, modifier = Modifier.width(140.dp))
            Button(enabled = year != null && partieTiers.value.isNotBlank(), onClick = {
                val item = PartieLiee(partieId.value, year!!, partieTiers.value.trim(), partieNature.value.trim(), parseEnteredAmount(partieMontant.value))
                scope.launch {
                    if (item.id == 0) partieLieeRepo.insert(item) else partieLieeRepo.update(item)
                    partieId.value = 0; partieTiers.value = ""; partieNature.value = ""; partieMontant.value = ""
                    reloadLists(item.year)
                }
            }) { Text(if (partieId.value == 0) strings.annexeNewPartieLiee else strings.save) }
        }

        Text(strings.annexeEngagementsHorsBilanTitle, style = MaterialTheme.typography.titleMedium)
        for (e in engagements.value) Row(
            Modifier.fillMaxWidth().clickable {
                engagementId.value = e.id; engagementType.value = e.type; engagementTiers.value = e.tiers
                engagementDescription.value = e.description; engagementMontant.value = e.montantEstime.toString()
            },
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(if (e.type == EngagementType.RECU) strings.annexeEngagementTypeRecu else strings.annexeEngagementTypeDonne)
            Text(e.tiers); Text(e.description, Modifier.weight(1f)); Text(formatAmount(e.montantEstime))
            TextButton(onClick = { scope.launch { engagementRepo.delete(e.id); reloadLists(e.year) } }) { Text(strings.delete) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(strings.annexeEngagementTypeField)
            for (type in EngagementType.entries) Row(
                Modifier.selectable(engagementType.value == type) { engagementType.value = type },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(engagementType.value == type, null)
                Text(if (type == EngagementType.RECU) strings.annexeEngagementTypeRecu else strings.annexeEngagementTypeDonne)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(engagementTiers.value, { engagementTiers.value = it }, label = { Text(strings.annexeEngagementTiersField) }, modifier = Modifier.weight(1f))
            OutlinedTextField(engagementDescription.value, { engagementDescription.value = it }, label = { Text(strings.annexeEngagementDescriptionField) }, modifier = Modifier.weight(1f))
            OutlinedTextField(engagementMontant.value, { engagementMontant.value = it }, label = { Text(strings.annexeEngagementMontantEstimeField) }, modifier = Modifier.width(140.dp))
            Button(enabled = year != null && engagementTiers.value.isNotBlank(), onClick = {
                val item = EngagementHorsBilan(
                    engagementId.value, year!!, engagementType.value, engagementTiers.value.trim(),
                    engagementDescription.value.trim(), parseEnteredAmount(engagementMontant.value),
                )
                scope.launch {
                    if (item.id == 0) engagementRepo.insert(item) else engagementRepo.update(item)
                    engagementId.value = 0; engagementTiers.value = ""; engagementDescription.value = ""; engagementMontant.value = ""
                    reloadLists(item.year)
                }
            }) { Text(if (engagementId.value == 0) strings.annexeNewEngagementHorsBilan else strings.save) }
        }
    }
}
