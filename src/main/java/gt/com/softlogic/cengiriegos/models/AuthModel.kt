/*
 * Adds a token, an email and password, and a list of integer modulos to BaseModel.
 */
package gt.com.softlogic.cengiriegos.models

class AuthModel : BaseModel() {
    var access_token = ""
    var email = ""
    var password = ""
    var modulos: MutableList<Int> = mutableListOf()
}
