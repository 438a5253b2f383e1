package ge.devtool.app.model

/** An app the flows can drive; the editor offers its name as a completion. */
data class AppProfile(val name: String)
