/*
 * Describes the shared drawable images as Compose resource descriptors, each naming one SVG or PNG
 * file under the composeResources drawable folder. Every image has three parts. A private init_
 * function builds its DrawableResource, and a lazy property on CommonMainDrawable0 calls that
 * function once and keeps the result. A public extension on Res.drawable has a getter that reads
 * that property. _collectCommonMainDrawable0Resources exposes the same objects by name, putting
 * each property into a caller-supplied map under a key equal to the image name. Because every
 * route ends at the same lazy property, the extension and the map hand out one shared instance per
 * image.
 */
package dalratec.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi

/**
 * Fills the caller's map with all 36 drawables of this object, keyed by bare image name without
 * the drawable: prefix. Reading each property here runs its lazy initializer, so one call builds
 * every descriptor not yet built, and the map holds references to those same cached instances. An
 * existing entry with an equal key is overwritten and nothing is removed, so the map can already
 * hold other entries.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each key must equal its property name and the part after drawable: in the matching init_
  // function. Renaming an image means changing the key, the property, the extension and the init_
  // strings together, or lookup by name and lookup by accessor drift apart.
  map.put("amanah_logo", CommonMainDrawable0.amanah_logo)
  map.put("annexe_icon", CommonMainDrawable0.annexe_icon)
  map.put("banque_icon", CommonMainDrawable0.banque_icon)
  map.put("benevolat_icon", CommonMainDrawable0.benevolat_icon)
  map.put("caisses_icon", CommonMainDrawable0.caisses_icon)
  map.put("collectes_icon", CommonMainDrawable0.collectes_icon)
  map.put("comptabilite_icon", CommonMainDrawable0.comptabilite_icon)
  map.put("comptes_icon", CommonMainDrawable0.comptes_icon)
  map.put("cotisations_icon", CommonMainDrawable0.cotisations_icon)
  map.put("depenses_icon", CommonMainDrawable0.depenses_icon)
  map.put("divers_icon", CommonMainDrawable0.divers_icon)
  map.put("donateurs_icon", CommonMainDrawable0.donateurs_icon)
  map.put("dons_icon", CommonMainDrawable0.dons_icon)
  map.put("factures_icon", CommonMainDrawable0.factures_icon)
  map.put("flag_ar", CommonMainDrawable0.flag_ar)
  map.put("flag_en", CommonMainDrawable0.flag_en)
  map.put("flag_fr", CommonMainDrawable0.flag_fr)
  map.put("immobilisation_icon", CommonMainDrawable0.immobilisation_icon)
  map.put("import_export_icon", CommonMainDrawable0.import_export_icon)
  map.put("journal_icon", CommonMainDrawable0.journal_icon)
  map.put("legs_donations_icon", CommonMainDrawable0.legs_donations_icon)
  map.put("logo_deyumo", CommonMainDrawable0.logo_deyumo)
  map.put("materiel_icon", CommonMainDrawable0.materiel_icon)
  map.put("motif", CommonMainDrawable0.motif)
  // motif, motif_01 and motif_1 are three separate keys for three separate files. Nothing here
  // normalizes the digits, so motif_01 and motif_1 never collide in the map.
  map.put("motif_01", CommonMainDrawable0.motif_01)
  map.put("motif_1", CommonMainDrawable0.motif_1)
  map.put("parametres_icon", CommonMainDrawable0.parametres_icon)
  map.put("prestations_icon", CommonMainDrawable0.prestations_icon)
  map.put("prets_icon", CommonMainDrawable0.prets_icon)
  map.put("promesses_icon", CommonMainDrawable0.promesses_icon)
  map.put("rapprochement_bancaire_icon", CommonMainDrawable0.rapprochement_bancaire_icon)
  map.put("recettes_icon", CommonMainDrawable0.recettes_icon)
  map.put("signature_tampon_icon", CommonMainDrawable0.signature_tampon_icon)
  map.put("subventions_icon", CommonMainDrawable0.subventions_icon)
  map.put("tableau_de_bord_icon", CommonMainDrawable0.tableau_de_bord_icon)
  // This is the last entry. A new image added to CommonMainDrawable0 also needs its own put here,
  // since nothing else fills the map.
  map.put("tresorerie_icon", CommonMainDrawable0.tresorerie_icon)
}

// Each drawable is built on first access and cached afterwards.
internal object CommonMainDrawable0 {
  /**
   * Delegating to lazy uses Kotlin's default synchronized mode, so concurrent first reads from
   * several threads still run init_amanah_logo once and all see the same object. If the
   * initializer throws, lazy stores no value and tries again on the next read.
   */
  public val amanah_logo: DrawableResource by 
      lazy { init_amanah_logo() }

  public val annexe_icon: DrawableResource by 
      lazy { init_annexe_icon() }

  public val banque_icon: DrawableResource by 
      lazy { init_banque_icon() }

  public val benevolat_icon: DrawableResource by 
      lazy { init_benevolat_icon() }

  public val caisses_icon: DrawableResource by 
      lazy { init_caisses_icon() }

  public val collectes_icon: DrawableResource by 
      lazy { init_collectes_icon() }

  public val comptabilite_icon: DrawableResource by 
      lazy { init_comptabilite_icon() }

  public val comptes_icon: DrawableResource by 
      lazy { init_comptes_icon() }

  public val cotisations_icon: DrawableResource by 
      lazy { init_cotisations_icon() }

  public val depenses_icon: DrawableResource by 
      lazy { init_depenses_icon() }

  public val divers_icon: DrawableResource by 
      lazy { init_divers_icon() }

  public val donateurs_icon: DrawableResource by 
      lazy { init_donateurs_icon() }

  public val dons_icon: DrawableResource by 
      lazy { init_dons_icon() }

  public val factures_icon: DrawableResource by 
      lazy { init_factures_icon() }

  /**
   * The three flag entries follow the same pattern as the icons, each with its own key and file.
   * None is chosen by locale here, because every ResourceItem below carries an empty qualifier
   * set.
   */
  public val flag_ar: DrawableResource by 
      lazy { init_flag_ar() }

  public val flag_en: DrawableResource by 
      lazy { init_flag_en() }

  public val flag_fr: DrawableResource by 
      lazy { init_flag_fr() }

  public val immobilisation_icon: DrawableResource by 
      lazy { init_immobilisation_icon() }

  public val import_export_icon: DrawableResource by 
      lazy { init_import_export_icon() }

  public val journal_icon: DrawableResource by 
      lazy { init_journal_icon() }

  public val legs_donations_icon: DrawableResource by 
      lazy { init_legs_donations_icon() }

  /**
   * Properties appear in the same order as the puts in the collector above. The order has no
   * effect on behavior, since each lazy property initializes independently of the others.
   */
  public val logo_deyumo: DrawableResource by 
      lazy { init_logo_deyumo() }

  public val materiel_icon: DrawableResource by 
      lazy { init_materiel_icon() }

  public val motif: DrawableResource by 
      lazy { init_motif() }

  public val motif_01: DrawableResource by 
      lazy { init_motif_01() }

  public val motif_1: DrawableResource by 
      lazy { init_motif_1() }

  public val parametres_icon: DrawableResource by 
      lazy { init_parametres_icon() }

  public val prestations_icon: DrawableResource by 
      lazy { init_prestations_icon() }

  public val prets_icon: DrawableResource by 
      lazy { init_prets_icon() }

  public val promesses_icon: DrawableResource by 
      lazy { init_promesses_icon() }

  public val rapprochement_bancaire_icon: DrawableResource by 
      lazy { init_rapprochement_bancaire_icon() }

  public val recettes_icon: DrawableResource by 
      lazy { init_recettes_icon() }

  public val signature_tampon_icon: DrawableResource by 
      lazy { init_signature_tampon_icon() }

  public val subventions_icon: DrawableResource by 
      lazy { init_subventions_icon() }

  public val tableau_de_bord_icon: DrawableResource by 
      lazy { init_tableau_de_bord_icon() }

  /**
   * Every property in this object is read-only with no setter. The only way to change what an
   * image resolves to is to edit its init_ function.
   */
  public val tresorerie_icon: DrawableResource by 
      lazy { init_tresorerie_icon() }
}

/**
 * The getter reads the cached property instead of calling init_amanah_logo directly, so repeated
 * reads of Res.drawable.amanah_logo return one instance rather than a new descriptor each time.
 */
public val Res.drawable.amanah_logo: DrawableResource
  get() = CommonMainDrawable0.amanah_logo

/**
 * Builds the descriptor for one image: the id drawable:amanah_logo and a set holding a single
 * ResourceItem for the SVG file. The path is relative to the packaged resources root and must
 * match the real file location, since nothing in this file checks that the file exists. Being
 * private and top-level, this function is called only from the lazy property in
 * CommonMainDrawable0.
 */
private fun init_amanah_logo(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:amanah_logo",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/amanah_logo.svg", -1, -1),
  )
)

/**
 * Each image gets one of these read-only extension properties, so callers can write
 * Res.drawable.annexe_icon without touching CommonMainDrawable0 or any init_ function.
 */
public val Res.drawable.annexe_icon: DrawableResource
  get() = CommonMainDrawable0.annexe_icon

/**
 * This has the same shape as init_amanah_logo. Only the image name changes, both in the id after
 * drawable: and in the file name before .svg.
 */
private fun init_annexe_icon(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:annexe_icon",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/annexe_icon.svg", -1, -1),
  )
)

public val Res.drawable.banque_icon: DrawableResource
  get() = CommonMainDrawable0.banque_icon

private fun init_banque_icon(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:banque_icon",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/banque_icon.svg", -1, -1),
  )
)

public val Res.drawable.benevolat_icon: DrawableResource
  get() = CommonMainDrawable0.benevolat_icon

private fun init_benevolat_icon(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:benevolat_icon",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/benevolat_icon.svg", -1, -1),
  )
)

public val Res.drawable.caisses_icon: DrawableResource
  get() = CommonMainDrawable0.caisses_icon

private fun init_caisses_icon(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:caisses_icon",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/caisses_icon.svg", -1, -1),
  )
)

public val Res.drawable.collectes_icon: DrawableResource
  get() = CommonMainDrawable0.collectes_icon

/**
 * This differs from the functions above only in line wrapping. The id and path follow the same
 * drawable:name and drawable/name.svg scheme.
 */
private fun init_collectes_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:collectes_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/collectes_icon.svg", -1,
      -1),
    )
)

public val Res.drawable.comptabilite_icon: DrawableResource
  get() = CommonMainDrawable0.comptabilite_icon

private fun init_comptabilite_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:comptabilite_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/comptabilite_icon.svg",
      -1, -1),
    )
)

public val Res.drawable.comptes_icon: DrawableResource
  get() = CommonMainDrawable0.comptes_icon

private fun init_comptes_icon(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:comptes_icon",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/comptes_icon.svg", -1, -1),
  )
)

public val Res.drawable.cotisations_icon: DrawableResource
  get() = CommonMainDrawable0.cotisations_icon

private fun init_cotisations_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:cotisations_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/cotisations_icon.svg",
      -1, -1),
    )
)

public val Res.drawable.depenses_icon: DrawableResource
  get() = CommonMainDrawable0.depenses_icon

private fun init_depenses_icon(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:depenses_icon",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/depenses_icon.svg", -1, -1),
  )
)

public val Res.drawable.divers_icon: DrawableResource
  get() = CommonMainDrawable0.divers_icon

private fun init_divers_icon(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:divers_icon",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/divers_icon.svg", -1, -1),
  )
)

public val Res.drawable.donateurs_icon: DrawableResource
  get() = CommonMainDrawable0.donateurs_icon

private fun init_donateurs_icon(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:donateurs_icon",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/donateurs_icon.svg", -1, -1),
  )
)

public val Res.drawable.dons_icon: DrawableResource
  get() = CommonMainDrawable0.dons_icon

private fun init_dons_icon(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:dons_icon",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/dons_icon.svg", -1, -1),
  )
)

public val Res.drawable.factures_icon: DrawableResource
  get() = CommonMainDrawable0.factures_icon

private fun init_factures_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:factures_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/factures_icon.svg", -1,
      -1),
    )
)

/**
 * flag_ar, flag_en and flag_fr are plain accessors like the icons, and the code gives them no
 * special handling.
 */
public val Res.drawable.flag_ar: DrawableResource
  get() = CommonMainDrawable0.flag_ar

/**
 * The set holds one element, so each image here has exactly one ResourceItem. That means a single
 * file serves it whatever qualifiers the running configuration has.
 */
private fun init_flag_ar(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:flag_ar",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/flag_ar.svg", -1, -1),
  )
)

public val Res.drawable.flag_en: DrawableResource
  get() = CommonMainDrawable0.flag_en

private fun init_flag_en(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:flag_en",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/flag_en.svg", -1, -1),
  )
)

public val Res.drawable.flag_fr: DrawableResource
  get() = CommonMainDrawable0.flag_fr

private fun init_flag_fr(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:flag_fr",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/flag_fr.svg", -1, -1),
  )
)

public val Res.drawable.immobilisation_icon: DrawableResource
  get() = CommonMainDrawable0.immobilisation_icon

private fun init_immobilisation_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:immobilisation_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/immobilisation_icon.svg",
      -1, -1),
    )
)

public val Res.drawable.import_export_icon: DrawableResource
  get() = CommonMainDrawable0.import_export_icon

private fun init_import_export_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:import_export_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/import_export_icon.svg",
      -1, -1),
    )
)

public val Res.drawable.journal_icon: DrawableResource
  get() = CommonMainDrawable0.journal_icon

private fun init_journal_icon(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:journal_icon",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/journal_icon.svg", -1, -1),
  )
)

public val Res.drawable.legs_donations_icon: DrawableResource
  get() = CommonMainDrawable0.legs_donations_icon

private fun init_legs_donations_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:legs_donations_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/legs_donations_icon.svg",
      -1, -1),
    )
)

public val Res.drawable.logo_deyumo: DrawableResource
  get() = CommonMainDrawable0.logo_deyumo

/**
 * This is one of the four PNG images, along with motif, motif_01 and motif_1. Its path ends in
 * .png, so the consumer receives a raster file rather than the SVG used by the other entries.
 */
private fun init_logo_deyumo(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:logo_deyumo",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/logo_deyumo.png", -1, -1),
  )
)

/**
 * This is an SVG entry again after the PNG logo. The file extension at the end of each path is the
 * only place the image format is stated.
 */
public val Res.drawable.materiel_icon: DrawableResource
  get() = CommonMainDrawable0.materiel_icon

private fun init_materiel_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:materiel_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/materiel_icon.svg", -1,
      -1),
    )
)

public val Res.drawable.motif: DrawableResource
  get() = CommonMainDrawable0.motif

/**
 * motif shares its stem with motif_01 and motif_1, but the ids drawable:motif, drawable:motif_01
 * and drawable:motif_1 and their three PNG paths are all distinct. Each therefore resolves to its
 * own file.
 */
private fun init_motif(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:motif",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/motif.png", -1, -1),
  )
)

public val Res.drawable.motif_01: DrawableResource
  get() = CommonMainDrawable0.motif_01

private fun init_motif_01(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:motif_01",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/motif_01.png", -1, -1),
  )
)

public val Res.drawable.motif_1: DrawableResource
  get() = CommonMainDrawable0.motif_1

private fun init_motif_1(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:motif_1",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/motif_1.png", -1, -1),
  )
)

public val Res.drawable.parametres_icon: DrawableResource
  get() = CommonMainDrawable0.parametres_icon

private fun init_parametres_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:parametres_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/parametres_icon.svg", -1,
      -1),
    )
)

public val Res.drawable.prestations_icon: DrawableResource
  get() = CommonMainDrawable0.prestations_icon

private fun init_prestations_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:prestations_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/prestations_icon.svg", -1,
      -1),
    )
)

public val Res.drawable.prets_icon: DrawableResource
  get() = CommonMainDrawable0.prets_icon

private fun init_prets_icon(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:prets_icon",
  setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/dalratec.composeapp.generated.resources/drawable/prets_icon.svg", -1, -1),
  )
)

public val Res.drawable.promesses_icon: DrawableResource
  get() = CommonMainDrawable0.promesses_icon

private fun init_promesses_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:promesses_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/promesses_icon.svg", -1,
      -1),
    )
)

public val Res.drawable.rapprochement_bancaire_icon: DrawableResource
  get() = CommonMainDrawable0.rapprochement_bancaire_icon

/**
 * This path is the longest in the set and runs past the usual line width. It is a single literal
 * that must match the file name rapprochement_bancaire_icon.svg exactly.
 */
private fun init_rapprochement_bancaire_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:rapprochement_bancaire_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/rapprochement_bancaire_icon.svg",
      -1, -1),
    )
)

public val Res.drawable.recettes_icon: DrawableResource
  get() = CommonMainDrawable0.recettes_icon

private fun init_recettes_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:recettes_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/recettes_icon.svg", -1,
      -1),
    )
)

public val Res.drawable.signature_tampon_icon: DrawableResource
  get() = CommonMainDrawable0.signature_tampon_icon

private fun init_signature_tampon_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:signature_tampon_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/signature_tampon_icon.svg",
      -1, -1),
    )
)

public val Res.drawable.subventions_icon: DrawableResource
  get() = CommonMainDrawable0.subventions_icon

private fun init_subventions_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:subventions_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/subventions_icon.svg", -1,
      -1),
    )
)

/**
 * tableau_de_bord_icon follows the same three-part layout: this extension getter, the lazy
 * property in CommonMainDrawable0, and the builder function below.
 */
public val Res.drawable.tableau_de_bord_icon: DrawableResource
  get() = CommonMainDrawable0.tableau_de_bord_icon

private fun init_tableau_de_bord_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:tableau_de_bord_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/tableau_de_bord_icon.svg",
      -1, -1),
    )
)

/**
 * This is the final accessor pair, and like the others it returns the instance cached in
 * CommonMainDrawable0.
 */
public val Res.drawable.tresorerie_icon: DrawableResource
  get() = CommonMainDrawable0.tresorerie_icon

/**
 * Builds the descriptor for tresorerie_icon.svg. The two -1 arguments are passed unchanged by
 * every init_ function in this file.
 */
private fun init_tresorerie_icon(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource("drawable:tresorerie_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
      "composeResources/dalratec.composeapp.generated.resources/drawable/tresorerie_icon.svg", -1,
      -1),
    )
)
