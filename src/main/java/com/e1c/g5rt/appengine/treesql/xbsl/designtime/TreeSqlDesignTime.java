/*
 * Declares an empty interface whose only role is to carry the TreeSqlDesignTime metadata markup.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime;

import com.e1c.g5rt.appengine.core.mdd.model.markup.MetadataMarkup;

@MetadataMarkup("TreeSqlDesignTime")
interface TreeSqlDesignTime {
}
