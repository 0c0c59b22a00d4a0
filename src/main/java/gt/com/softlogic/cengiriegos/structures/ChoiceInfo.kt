package gt.com.softlogic.cengiriegos.structures

/**
 * One catalog choice: the id is stored as the value, the name is shown.
 */
class ChoiceInfo(var id: Int, var name: String)
