package gt.com.softlogic.cengiriegos.global

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Makes Glide's annotation processor generate GlideApp in this package, where showImage uses it.
 */
@GlideModule
class CengiGlideModule : AppGlideModule()
