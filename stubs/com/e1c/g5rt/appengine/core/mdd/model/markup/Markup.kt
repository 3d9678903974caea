// Stand-in for the app engine's metadata markup annotation.
package com.e1c.g5rt.appengine.core.mdd.model.markup

@Target(AnnotationTarget.CLASS)
annotation class MetadataMarkup(val value: String)
