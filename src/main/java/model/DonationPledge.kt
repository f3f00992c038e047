package model

/**
 * 捐赠承诺/预收
 * 在确认捐款之前的待定状态
 */
data class DonationPledge(
    val id: Int = 0,

    val donorId: Int? = null,
    val donorName: String, // 捐款人姓名
    val amount: Double, // 预计金额
    val expectedDate: Long, // 预计捐款日期

    val category: DonationCategory = DonationCategory.GENERAL,
    val projectLabel: String? = null, // 意向项目

    val notes: String? = null,

    val status: PledgeStatus = PledgeStatus.PENDING,

    val importBatchId: Int? = null, // 导入批次ID

    val fulfilledDonationId: Int? = null, // 履行时关联的捐款ID
    val fulfilledDate: Long? = null, // 履行日期

    val createdAt: Long = 0
)
