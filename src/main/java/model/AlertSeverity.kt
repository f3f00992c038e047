package model

// ─── Modèles d'alertes ──────────────

enum class AlertSeverity { INFO, WARNING, ERROR }
