package fi.lanrovia.hbx.api.hal.transform

import android.content.Context

import fi.lanrovia.hbx.api.hal.datastructures.HalResource

class HalResourceTransformFactory (context: Context) : AbstractTransformFactory<HalResource>(context) {
    /**
     * Shortcut for HalResource itself, which resolves to the media item relation.
     */
    fun getListTransformForClass() : ListTransform<HalResource> {
        val relation = getRelationForClass(HalResource::class.java)
        val itemTransform = getTransformForClass(HalResource::class.java)
        return GenericListTransform(relation, itemTransform)
    }

    /**
     * Get a ListTransform for a class.
     * @param cls Class in which the ListTransform should target.
     * @return ListTransform instance which is able to target target class
     * instances from HAL representation.
     */
    override fun <ProductType : HalResource> getListTransformForClass(
            cls: Class<ProductType>) : ListTransform<ProductType> {
        val relation = getRelationForClass(cls)
        val itemTransform = getTransformForClass(cls)
        return GenericListTransform(relation, itemTransform)
    }

    override fun <ProductType : HalResource> getPageTransformForClass(
            cls: Class<ProductType>): PageTransform<ProductType> {
        val listTransform = getListTransformForClass(cls)
        return GenericPageTransform(listTransform)
    }

    override fun <ProductType : HalResource> getTransformForClass(
            cls: Class<ProductType>): Transform<ProductType> {
        // Ignores cls; the instantiator decides the concrete resource class.
        return GenericHalTransform()
    }
}
