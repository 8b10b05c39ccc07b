/*
 * Callback interface that reports an outcome as a result string or an error string.
 */
package io.fenbetor.mlkitmodule

interface MlKitCallback {
    fun onSuccess(result : String)

    fun onFailure(error: String)
}
