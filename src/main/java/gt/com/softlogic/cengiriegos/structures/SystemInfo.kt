package gt.com.softlogic.cengiriegos.structures

/**
 * An irrigation system kind; type is "Pivote" or "Aspersion" and picks the evaluation's pages.
 */
class SystemInfo(var id: Int, var type: String, var name: String)
