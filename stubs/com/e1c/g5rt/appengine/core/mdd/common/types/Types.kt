// Stand-in for the app engine's owner of generated metadata.
package com.e1c.g5rt.appengine.core.mdd.common.types

interface MetadataOwner {
    val uniqueId: String
}
