package model

/** Alert types shown in the global banner. */
val GLOBAL_BANNER_ALERT_TYPES = setOf(
    AlertType.BANK_STATEMENT_REMINDER,
    AlertType.CAC_THRESHOLD_DONATIONS,
    AlertType.CAC_THRESHOLD_FOREIGN,
    AlertType.FOREIGN_DONATIONS_THRESHOLD
)
