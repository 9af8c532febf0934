// A plain stand-in for the React Native host's context, which supplies ReactApplicationContext when
// the host runs. It only serves the native modules it holds; the host's other parts do not exist here.
package com.bitmovin.player.stub

import android.content.Context
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder

/**
 * Keeps native modules in a map keyed by each module's runtime class, so a lookup by class finds a
 * module only when that exact class is passed, while a lookup by name scans them all; it reports
 * no running React instance, getJSModule and getCatalystInstance always throw, and handleException
 * rethrows what it is given.
 */
class StandInReactContext(context: Context) : ReactApplicationContext(context) {
    private val modules = mutableMapOf<Class<out NativeModule>, NativeModule>()

    fun addNativeModule(module: NativeModule) {
        modules[module.javaClass] = module
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
        modules[nativeModuleInterface] as T?

    override fun getNativeModule(moduleName: String): NativeModule? =
        modules.values.firstOrNull { it.name == moduleName }

    override fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>): Boolean =
        modules.containsKey(nativeModuleInterface)

    override fun getNativeModules(): Collection<NativeModule> = modules.values

    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        throw UnsupportedOperationException("No JavaScript runs here")

    override fun getCatalystInstance(): CatalystInstance =
        throw UnsupportedOperationException("No React Native instance runs here")

    override fun hasActiveCatalystInstance(): Boolean = false

    override fun hasActiveReactInstance(): Boolean = false

    override fun hasCatalystInstance(): Boolean = false

    override fun hasReactInstance(): Boolean = false

    override fun destroy() {
        modules.clear()
    }

    override fun handleException(e: Exception) {
        throw e
    }

    override fun isBridgeless(): Boolean = false

    override fun getJavaScriptContextHolder(): JavaScriptContextHolder? = null

    override fun getJSCallInvokerHolder(): CallInvokerHolder? = null

    override fun getFabricUIManager(): UIManager? = null

    override fun getSourceURL(): String? = null

    override fun registerSegment(segmentId: Int, path: String, callback: Callback) = Unit
}
