package repository

import model.LegsDonation

interface LegsRepository {
    suspend fun getAll(): List<LegsDonation>
    /**
     * Returns null when no legs has this id.
     */
    suspend fun getById(id: Int): LegsDonation?
    suspend fun insert(item: LegsDonation): Int
    /**
     * The row is chosen by the item's id.
     */
    suspend fun update(item: LegsDonation)
    suspend fun delete(id: Int)

    /** Supprime tous les legs ayant reçu/acceptation/cession dans [startMs, endMs] (purge par période). */
    suspend fun deleteByDateRange(startMs: Long, endMs: Long)

    /**
     * Cède un bien au [destinationAccountId] : marque le legs [CEDE], inscrit le libellé
     * de destination et crée une recette du même sous-type que l'origine
     * (SUBVENTION/REMBOURSEMENT → subventionPubliques, AUTRES_PRODUITS → autresPositive).
     */
    suspend fun cederBien(id: Int, dateCession: Long, prixCession: Double, destinationAccountId: Int)

    /**
     * Somme versée (paymentAmount) pour tous les legs dont l'année de l'événement
     * (réception si reçu, acceptation si accepté) correspond à [year].
     */
    suspend fun sumReceivedByYear(year: Int): Double

    /**
     * Somme versée pour les legs dont l'origine est l'étranger ([isEtranger] = true),
     * pour l'année [year].
     */
    suspend fun sumForeignOriginByYear(year: Int): Double
}
