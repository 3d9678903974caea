// Stand-in for the app engine's metadata records.
package com.e1c.g5rt.appengine.core.mdd.model.rtmetadata

/** A metadata record stored under a path. */
interface IRtMetadata

/** Metadata a metadata source supplies. */
interface RuntimeMetadata
