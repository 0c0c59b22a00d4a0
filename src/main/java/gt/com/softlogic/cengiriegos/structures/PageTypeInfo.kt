package gt.com.softlogic.cengiriegos.structures

import android.content.Intent

/**
 * A page's title and the intent of the screen that edits it.
 */
class PageTypeInfo(var title: String, var intent: Intent)
