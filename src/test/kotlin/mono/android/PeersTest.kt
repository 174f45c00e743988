/*
 * Robolectric tests of generated Java peer classes, checked through two lists. Runtime.registered
 * holds each registration as managed name, class and native-method text. TypeManager.activated
 * holds each activation as managed name, constructor signature, instance and arguments. Loading a
 * class must register it once, superclass first, with natives that match its private native
 * methods. Each public constructor must activate the most-derived class exactly once. The other
 * tests drive framework, SDK and trip-manager entry points until an UnsatisfiedLinkError names the
 * expected n_ native, which shows the call reached a managed override.
 */
package mono.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.adobe.marketing.mobile.AdobeCallbackWithError
import com.adobe.marketing.mobile.AdobeError
import com.melriro.mobile.android.common.CachingTokenResolver
import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Directories
import com.melriro.mobile.android.common.Factory
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.JWTGenerator
import com.melriro.mobile.android.common.MemoryTokenStore
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.common.TokenSigner
import com.melriro.mobile.android.common.common
import com.melriro.mobile.android.common.initialize
import com.norsatia.android.log.DsLogLevel
import com.norsatia.android.log.DsLogListener
import com.norsatia.android.log.DsLogManager
import com.norsatia.android.location.DsGeofence
import com.norsatia.android.location.LocationProviderManager
import com.norsatia.android.location.mobile.GmsGeofenceProvider
import com.norsatia.android.provider.GenericProviderRequest
import com.norsatia.android.provider.ProviderPermissionManager
import com.norsatia.android.provider.mobile.ProviderPermissionProvider
import com.norsatia.android.trips.DsTripManager
import com.onfido.android.sdk.capture.Onfido
import com.qualtrics.digital.QualtricsPopOverFragment
import mono.android.Runtime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInTokenSigner
import java.io.File
import java.lang.reflect.Modifier

/** The generated peers under the stand-in Mono runtime; the managed side (every n_* native) is absent. */
@RunWith(RobolectricTestRunner::class)
class PeersTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Twelve view-holder names: for example, "Bullet" becomes
     * pelrorel.DisplayDataBufferBulletViewHolder. The holder test builds each one through a (View)
     * constructor.
     */
    private val holders = listOf("Bullet", "ClickableSection", "CoverOption", "DiscountSection", "Header",
        "ParagraphWithHeader", "ParagraphWithLink", "ParagraphWithoutHeader", "PositiveTick", "SectionHeader",
        "TermsAndConditions", "UserAction").map { "pelrorel.DisplayDataBuffer${it}ViewHolder" }

    /**
     * Loaded together with the peers below; the constructor test skips any of these that is
     * abstract.
     */
    private val bases = listOf("crc6466d8e86b1ec8bfa8.MvxActivity_1", "crc64cb92cf010376b820.CarouselView_1",
        "crc64c0fdf2ce4daf367e.BaseMyAvivaView_1", "crc6496a497fa76d18792.BaseProductDetailView_1",
        "ixvotro.BaseFragment_1", "crc64db62d61d9af52c56.MvxDialogFragment_1", "crc64387d9268335d25cc.BaseViewHolder_1")

    private val peers = listOf("ixvotro.BaseView_1", "telvotro.PdfViewerView_1", "prilelio.AppCarouselView",
        "prilelio.SecurityFeatureOnboardingView", "elnebex.AvivaOnlineMotorChangeDateView", "elnebex.MotorDetailView",
        "elnebex.VehicleDetailView", "ixvivia.AvivaOnlineMotorDetailTabView", "ixvivia.AvivaOnlineMotorManageTabView",
        "nordavik.BaseOverlayView_1", "nordavik.UpdateOverlayView", "rennoren.ExpandableTextSectionTitleView",
        "zallalor.TextDrawable", "lanletia.DroidAnalyticsComponent_VisitorInfoCallback",
        "mono.com.onfido.android.sdk.capture.Onfido_OnfidoResultListenerImplementor",
        "mono.com.qualtrics.digital.QualtricsPopOverFragment_OnCreativeButtonPressedListenerImplementor",
        "mono.com.drivesync.android.log.DsLogListenerImplementor", "seltemex.DroidMyDriveTripRecordingComponent",
        "seltemex.SessionProviderFactory", "seltemex.SessionTokenSigner", "seltemex.IdentityProvider",
        "seltemex.TripNotificationFactory", "seltemex.TripStatusListener",
        "mono.com.drivesync.android.trips.DsTripManager_TripStatusListenerImplementor") +
        listOf("Success", "Update", "Failure").map { "mono.com.drivesync.android.provider.GenericProviderRequest_On${it}ListenerImplementor" } +
        holders

    /**
     * Class.forName initializes each class on first use, which runs the static code that registers
     * it, so the registration test can read Runtime.registered right after.
     */
    private val classes get() = (bases + peers).map { Class.forName(it) }

    /**
     * Only activations are cleared; registrations stay, because a class registers once, when it is
     * first initialized.
     */
    @Before
    fun clear() = TypeManager.activated.clear()

    /**
     * single() fails when a class registered zero times or several times; === matches the exact
     * class, not a subclass.
     */
    private fun registration(c: Class<*>) = Runtime.registered.filter { it[1] === c }.single()

    /**
     * Gives the JNI descriptor of a class: int[] gives "[I" and View gives "Landroid/view/View;".
     * Of the primitives, only int, boolean and void are mapped; any other fails the !!.
     */
    private fun jni(c: Class<*>): String = when {
        c.isArray -> "[" + jni(c.componentType)
        c.isPrimitive -> mapOf(Int::class.javaPrimitiveType to "I", Boolean::class.javaPrimitiveType to "Z",
            Void.TYPE to "V")[c]!!
        else -> "L" + c.name.replace('.', '/') + ";"
    }

    /** Built the way the host builds an activity: through its `()` constructor. */
    private fun <T : Activity> built(c: Class<T>): ActivityController<T> {
        // The lambda captures the controller, and .get() returns the activity that buildActivity
        // already constructed, for activatesOnce to compare with the recorded instance.
        lateinit var controller: ActivityController<T>
        activatesOnce("") { Robolectric.buildActivity(c).also { controller = it }.get() }
        return controller
    }

    /** The one activation [create] causes: the most-derived class's managed name, [sig] and [args]. */
    private fun <T : Any> activatesOnce(sig: String, vararg args: Any?, create: () -> T): T {
        // Cleared here so that only the activations caused by create are counted.
        TypeManager.activated.clear()
        val o = create()
        // single() fails when create activated nothing, or more than once (for example, if a base
        // constructor activated as well).
        val a = TypeManager.activated.single()
        // Compared with the registration of o's runtime class, so the name must be the
        // most-derived class's, not a base's.
        assertEquals(registration(o.javaClass)[0], a[0])
        assertEquals(sig, a[1])
        assertSame(o, a[2])
        // The arguments are compared as lists because arrays compare by identity; a call with no
        // arguments expects an empty array.
        assertEquals(args.toList(), (a[3] as Array<*>).toList())
        return o
    }

    private fun assertNative(native: String, block: () -> Unit) {
        // Captures whatever the block threw; a block that returns normally gives null and fails
        // the assertion below.
        var e: Throwable? = try { block(); null } catch (t: Throwable) { t }
        val thrown = e
        // Walks the cause chain to the first UnsatisfiedLinkError, since the framework may wrap
        // it.
        while (e != null && e !is UnsatisfiedLinkError) e = e.cause
        assertTrue("$native: $thrown", e?.message?.contains(native) == true)
    }

    @Test
    fun loadingRegistersEachClassOnceWithItsNatives() {
        for (c in classes) {
            val r = registration(c)
            // The class's static __md_methods text must be exactly the text it registered.
            assertEquals(c.getField("__md_methods").get(null), r[2])
            // Each line is name:signature, and destructuring keeps the first two fields. For
            // example, "n_onCreate:(Landroid/os/Bundle;)V" would need a private native n_onCreate
            // that takes a Bundle and returns void.
            for (line in (r[2] as String).lines().filter { it.isNotEmpty() }) {
                val (name, sig) = line.split(":")
                // single() requires exactly one declared method with that name.
                val m = c.declaredMethods.single { it.name == name }
                assertTrue(line, Modifier.isNative(m.modifiers) && Modifier.isPrivate(m.modifiers))
                assertEquals(line, sig, m.parameterTypes.joinToString("", "(", ")") { jni(it) } + jni(m.returnType))
            }
            // The order is checked only when the superclass is itself a registered peer; its
            // registration must come first.
            if (Runtime.registered.any { it[1] === c.superclass })
                assertTrue(c.name, Runtime.registered.indexOf(registration(c.superclass)) < Runtime.registered.indexOf(r))
        }
    }

    @Test
    fun everyConstructorActivatesTheMostDerivedPeerOnce() {
        // Managed names for each parameter type the constructors use. A (Context, AttributeSet)
        // constructor expects "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet,
        // Mono.Android".
        val managed = mapOf(Int::class.javaPrimitiveType to "System.Int32, mscorlib",
            View::class.java to "Android.Views.View, Mono.Android", Context::class.java to "Android.Content.Context, Mono.Android",
            AttributeSet::class.java to "Android.Util.IAttributeSet, Mono.Android")
        // Abstract classes cannot be instantiated, and constructors lists only public ones.
        for (c in classes.filter { !Modifier.isAbstract(it.modifiers) }) for (k in c.constructors) {
            val int = if (View::class.java.isAssignableFrom(c)) 0 else 42 // a view's ints name style resources
            // AttributeSet is absent from this map, so it is passed as null; a parameter type
            // missing from managed fails the !! below.
            val args = k.parameterTypes.map { mapOf(Int::class.javaPrimitiveType to int, View::class.java to View(ctx),
                Context::class.java to ctx)[it] }.toTypedArray()
            val peer = activatesOnce(k.parameterTypes.joinToString(":") { managed[it]!! }, *args) { k.newInstance(*args) }
            (peer as IGCUserPeer).run {
                // Clear, add the same reference twice, clear again: none of these reference calls
                // may throw on a fresh peer.
                monodroidClearReferences(); monodroidAddReference(this); monodroidAddReference(this); monodroidClearReferences()
            }
        }
    }

    @Test
    fun activitiesRunTheFrameworkLifecycleUntilAManagedOverride() {
        // The manifest declares the concrete activity peers, so an Intent starts them (checked before
        // buildActivity, which adds a missing activity to the package manager).
        val app = RuntimeEnvironment.getApplication()
        // With checkActivities on, startActivity throws for an activity the manifest does not
        // declare.
        shadowOf(app).checkActivities(true)
        app.startActivity(Intent().setClassName(app, "elnebex.VehicleDetailView").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(elnebex.VehicleDetailView::class.java.name, app.packageManager.resolveActivity(started, 0)!!.activityInfo.name)
        for (c in listOf(elnebex.MotorDetailView::class.java, elnebex.VehicleDetailView::class.java)) {
            // These two complete setup (create, start, resume, visible) without reaching a native,
            // so their windows end up attached.
            assertTrue(built(c).setup().get().window.decorView.isAttachedToWindow)
        }
        for ((c, native) in listOf(telvotro.PdfViewerView_1::class.java to "telvotro.PdfViewerView_1.n_onCreate",
                prilelio.AppCarouselView::class.java to "prilelio.AppCarouselView.n_onCreate",
                prilelio.SecurityFeatureOnboardingView::class.java to "prilelio.SecurityFeatureOnboardingView.n_onCreate",
                elnebex.AvivaOnlineMotorChangeDateView::class.java to "elnebex.AvivaOnlineMotorChangeDateView.n_onCreate")) {
            // Built first, so the activation check runs before create reaches the onCreate native.
            val controller = built(c)
            assertNative(native) { controller.create() }
        }
    }

    /**
     * MotorDetailView runs its whole lifecycle without natives, so it can host the fragments.
     */
    private fun host() = Robolectric.buildActivity(elnebex.MotorDetailView::class.java).setup().get()

    @Test
    fun tabsHandTheirViewToManagedCode() {
        for (tab in listOf(ixvivia.AvivaOnlineMotorDetailTabView(), ixvivia.AvivaOnlineMotorManageTabView())) {
            val host = host()
            assertNative(tab.javaClass.name + ".n_onCreateView") {
                // commitNow creates the fragment's view synchronously, so the native fails inside
                // the block.
                host.fragmentManager.beginTransaction().add(tab, "t").commitNow()
            }
        }
    }

    @Test
    fun overlayDialogIsBuiltByManagedCode() {
        val host = host()
        val overlay = activatesOnce("") { nordavik.UpdateOverlayView() }
        // The native named is the base class's, because UpdateOverlayView's dialog comes from
        // BaseOverlayView_1's onCreateDialog.
        assertNative("nordavik.BaseOverlayView_1.n_onCreateDialog") {
            // show only schedules the transaction; executePendingTransactions runs it, which
            // creates the dialog.
            overlay.show(host.fragmentManager, "u")
            host.fragmentManager.executePendingTransactions()
        }
    }

    @Test
    fun sectionTitleViewLaysOutAsALinearLayout() {
        // One view for each public constructor overload.
        val views = listOf(rennoren.ExpandableTextSectionTitleView(ctx), rennoren.ExpandableTextSectionTitleView(ctx, null),
            rennoren.ExpandableTextSectionTitleView(ctx, null, 0), rennoren.ExpandableTextSectionTitleView(ctx, null, 0, 0))
        for (v in views) {
            v.addView(View(ctx), 30, 20)
            v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
            v.layout(0, 0, v.measuredWidth, v.measuredHeight)
            // The view is exactly 100 wide; the unspecified height wraps the one 30×20 child,
            // giving 20, and the child keeps its width of 30.
            assertEquals(listOf(100, 20, 30), listOf(v.width, v.height, v.getChildAt(0).width))
        }
    }

    @Test
    fun textDrawableSizeComesFromManagedCode() {
        val drawable = activatesOnce("") { zallalor.TextDrawable() }
        // Setting the drawable makes ImageView read its intrinsic size, which this peer takes from
        // managed code.
        assertNative("zallalor.TextDrawable.n_getIntrinsicWidth") { ImageView(ctx).setImageDrawable(drawable) }
    }

    @Test
    fun viewHoldersAreRecyclerViewHoldersOfTheirView() {
        // RecyclerView.ViewHolder is looked up by name, and its members are read by reflection.
        val holderClass = Class.forName("androidx.recyclerview.widget.RecyclerView\$ViewHolder")
        for (name in holders) {
            val view = View(ctx)
            val holder = activatesOnce("Android.Views.View, Mono.Android", view) {
                Class.forName(name).getConstructor(View::class.java).newInstance(view)
            }
            assertTrue(holderClass.isInstance(holder))
            assertSame(view, holderClass.getField("itemView").get(holder))
            // -1 is RecyclerView.NO_POSITION: the holder is bound to no adapter.
            assertEquals(-1, holderClass.getMethod("getBindingAdapterPosition").invoke(holder))
        }
    }

    @Test
    fun listenersAreTakenWhereTheirInterfaceIs() {
        // The private listeners list is reached by reflection, so finally can remove the throwing
        // listener before later code logs.
        @Suppress("UNCHECKED_CAST")
        val listeners = DsLogManager::class.java.getDeclaredField("listeners").apply { isAccessible = true }
            .get(DsLogManager) as MutableList<DsLogListener>
        val log = activatesOnce("") { mono.com.drivesync.android.log.DsLogListenerImplementor() }
        DsLogManager.addListener(log)
        try {
            assertNative("DsLogListenerImplementor.n_log") { DsLogManager.log(DsLogLevel.INFO, "T", "m") }
        } finally {
            listeners.remove(log)
        }
        val visitor: AdobeCallbackWithError<Any?> = activatesOnce("") { lanletia.DroidAnalyticsComponent_VisitorInfoCallback() }
        assertNative("n_call") { visitor.call("id") }
        assertNative("n_fail") { visitor.fail(AdobeError()) }
        val onfido: Onfido.OnfidoResultListener =
            activatesOnce("") { mono.com.onfido.android.sdk.capture.Onfido_OnfidoResultListenerImplementor() }
        assertNative("n_userCompleted") { onfido.userCompleted(null) }
        assertNative("n_userExited") { onfido.userExited(null) }
        assertNative("n_onError") { onfido.onError(null) }
        val survey: QualtricsPopOverFragment.OnCreativeButtonPressedListener = activatesOnce("") {
            mono.com.qualtrics.digital.QualtricsPopOverFragment_OnCreativeButtonPressedListenerImplementor()
        }
        assertNative("n_onCreativeButtonPressed") { survey.onCreativeButtonPressed("https://example.org") }

        ProviderPermissionManager.permissionProvider = ProviderPermissionProvider() // nothing granted
        // Cast to the Gms request type, whose setters take the implementors below.
        val request = LocationProviderManager.geofenceProvider.createRequest() as GmsGeofenceProvider.GmsGeofenceRequest
        val success = activatesOnce("") { mono.com.drivesync.android.provider.GenericProviderRequest_OnSuccessListenerImplementor() }
        @Suppress("UNCHECKED_CAST")
        val update = activatesOnce("") { mono.com.drivesync.android.provider.GenericProviderRequest_OnUpdateListenerImplementor() }
            as GenericProviderRequest.OnUpdateListener<DsGeofence>
        request.setOnSuccessListener(success).setUpdateListener("peers", update)
            .setOnFailureListener(activatesOnce("") { mono.com.drivesync.android.provider.GenericProviderRequest_OnFailureListenerImplementor() })
        // With nothing granted, the test expects the request to report failure, reaching
        // n_onFailure.
        assertNative("n_onFailure") { request.requestUpdates(ctx, "Geofence") }
        // The test expects sendUpdate to reach the update listener registered under "peers".
        assertNative("n_onUpdate") { request.sendUpdate(request.parseResult(Intent("peers"))) }
        assertNative("n_onSuccess") { success.onSuccess() } // only Play services, absent here, reports success
    }

    @Test
    fun tripPeersAreTakenByTheTripManager() {
        val app = RuntimeEnvironment.getApplication()
        // The test expects enabling the trip manager to ask this identity provider for the
        // identity.
        DsTripManager.initializeFileUploader(app, activatesOnce("") { seltemex.IdentityProvider() })
        try {
            assertNative("IdentityProvider.n_getIdentity") { DsTripManager.enableTripManager(app) }
        } finally {
            // A callback that returns a null identity replaces the peer, so later enables do not
            // reach its native.
            DsTripManager.initializeFileUploader(app, object : DsTripManager.DsIdentityCallback {
                override fun getIdentity(): Identity? = null
            })
        }
        for (listener in listOf<DsTripManager.TripStatusListener>(activatesOnce("") { seltemex.TripStatusListener() },
                activatesOnce("") { mono.com.drivesync.android.trips.DsTripManager_TripStatusListenerImplementor() })) {
            DsTripManager.addTripStatusListener(listener)
            try {
                // Enabling is expected to report a trip status to every added listener.
                assertNative("${listener.javaClass.simpleName}.n_onTripStatusUpdate") { DsTripManager.enableTripManager(app) }
            } finally {
                DsTripManager.removeTripStatusListener(listener)
            }
        }
        val notifications = activatesOnce("") { seltemex.TripNotificationFactory() }
        // Disabled before initializeTripManager, so the builder's notification factory is in place
        // when the manager is enabled again.
        DsTripManager.disableTripManager(app)
        DsTripManager.initializeTripManager(app, DsTripManager.Builder().setTripNotificationFactory(notifications))
        DsTripManager.enableTripManager(app)
        try {
            // startTrip asks the factory for the recording-started notification; finally disables
            // the manager so the trip does not outlive the test.
            assertNative("n_getTripRecordingStartedNotification") { DsTripManager.startTrip(app, 0, "DRIVER") }
        } finally {
            DsTripManager.disableTripManager(app)
        }
        // Called directly, because no trip-started event occurs in this test.
        assertNative("n_getTripStartedNotification") { notifications.tripStartedNotification }
    }

    @Test
    fun sessionPeersAreTakenByTheTokenPath() {
        val root = File(ctx.filesDir, "peers")
        @Suppress("UNCHECKED_CAST")
        val factory = activatesOnce("") { seltemex.SessionProviderFactory() } as Factory<TokenSigner>
        initialize(ctx, Directories(root, File(root, "logs"), File(root, "trips")), tokenSignerFactory = factory)
        // Injecting a TokenSigner asks the registered factory to make one, which reaches n_make.
        assertNative("SessionProviderFactory.n_make") { Container.common.inject<TokenSigner>() }
        val signer = activatesOnce("") { seltemex.SessionTokenSigner() }
        assertNative("SessionTokenSigner.n_sign") {
            // resolve asks the peer signer to sign, which reaches n_sign.
            CachingTokenResolver(signer, MemoryTokenStore(), JWTGenerator()).resolve(Identity("k", "e"), null) { }
        }
        @Suppress("UNCHECKED_CAST")
        val sink = activatesOnce("") { seltemex.DroidMyDriveTripRecordingComponent() } as ResultCallback<String>
        assertNative("DroidMyDriveTripRecordingComponent.n_execute") {
            // With StandInTokenSigner doing the signing, the result reaches the sink, whose
            // execute is native.
            CachingTokenResolver(StandInTokenSigner(), MemoryTokenStore(), JWTGenerator()).resolve(Identity("k", "e"), null, sink)
        }
    }
}
