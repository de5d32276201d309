package fi.lanrovia.hbx.api.hal.transform

/**
 * A factory interface that will produce instances of type parameter formatted
 * from #{@link com.theoryinpractise.halbuilder.api.ReadableRepresentation}
 * instances.
 */
interface TransformFactory<FactoryType> {
    /**
     * Get a ListTransform for a class.
     * @param cls Class in which the ListTransform should target.
     * @return ListTransform instance which is able to target target class
     * instances from HAL representation.
     */
    fun <ProductType : FactoryType> getListTransformForClass(
            cls: Class<ProductType>): ListTransform<ProductType>

    /**
     * Get a PageTransform for a class
     * @param cls Class in which the PageTransform should target
     * @return PageTransform instance which is able to target PageTransform instances
     * from HAL representations
     */
    fun <ProductType : FactoryType> getPageTransformForClass(
            cls: Class<ProductType>): PageTransform<ProductType>

    /**
     * Get transform for a class
     * @param cls Class in which the Transform should target
     * @return Transform instance which is able to target instances of cls object
     */
    fun <ProductType : FactoryType> getTransformForClass(
            cls: Class<ProductType>): Transform<ProductType>
}
