/*
 * Stand-in for the drone SDK, written from the project's callers: product keys.
 */
package dji.sdk.keyvalue.key

import dji.sdk.keyvalue.value.product.ProductType

object ProductKey {
    @JvmField val KeyProductType = DJIKeyInfo<ProductType>("ProductType")
}
