/*
 * Stand-in for the drone SDK, written from the project's callers: the aircraft's product type,
 * read by its name.
 */
package dji.sdk.keyvalue.value.product

data class ProductType(val name: String)
