/*
 * Array adapter of strings that only forwards three of ArrayAdapter's constructors and adds no
 * behaviour of its own.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import android.widget.ArrayAdapter

class AgeRatingAdapter : ArrayAdapter<String> {

    constructor(context: Context, resource: Int) : super(context, resource)
    constructor(context: Context, resource: Int, objects: MutableList<String>) : super(context, resource, objects)
    constructor(context: Context, resource: Int, objects: Array<out String>) : super(context, resource, objects)
}
