/*
 * Builds pages of HAL resources, taking their items through BucketListTransform.
 */
package fi.lanrovia.hbx.api.hal.transform

import android.content.Context

import fi.lanrovia.hbx.api.hal.datastructures.HalResource

class BucketPageTransform (context: Context) : GenericPageTransform<HalResource>(BucketListTransform(context))
