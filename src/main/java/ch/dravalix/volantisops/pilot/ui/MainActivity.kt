/*
 * Runs the pilot companion's single screen: a home page plus plan, airspace, log and settings
 * pages, switched by toggling view visibility rather than by opening new screens. onCreate builds
 * the view binding, the airspace, plans and menu cards, restores saved settings into the form,
 * wires listeners, subscribes to PluginCore's observable state and then shows the saved page. Most
 * observers only trigger renderStatus, which reads the current value of every source itself, so
 * any single change rebuilds the whole status text. User actions that need the pilot link go
 * through ifConnected, and settings go either straight to AppPrefs per switch or in bulk through
 * the save button.
 */
package ch.dravalix.volantisops.pilot.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import ch.dravalix.volantisops.pilot.R
import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.AirspaceState
import ch.dravalix.volantisops.pilot.data.Feed
import ch.dravalix.volantisops.pilot.data.LinkState
import ch.dravalix.volantisops.pilot.data.OwnSource
import ch.dravalix.volantisops.pilot.data.TrafficState
import ch.dravalix.volantisops.pilot.data.TrafficView
import ch.dravalix.volantisops.pilot.databinding.ActivityMainBinding
import ch.dravalix.volantisops.pilot.pilot.Labels
import ch.dravalix.volantisops.pilot.pilot.MapShapeLayer
import ch.dravalix.volantisops.pilot.pilot.OpsPresenter
import ch.dravalix.volantisops.pilot.pilot.OwnAircraft
import ch.dravalix.volantisops.pilot.pilot.PilotCalls
import dji.open.pilot.client.manager.ServerState
import java.util.Locale

/**
 * Einstiegsbildschirm: eine Hauptseite mit Unterseiten für Pläne, Luftraum,
 * Logs und Einstellungen. Der Knopf oben führt jede Unterseite wieder heim.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set once in onCreate; every other method reads views through this binding, so none of them
     * may run before inflation.
     */
    private lateinit var mainBinding: ActivityMainBinding
    /**
     * Created in onCreate before observe(), because the airspace observer calls into this card and
     * then reads its current value.
     */
    private lateinit var airspaceCard: AirspaceCard
    private lateinit var plansCard: PlansCard
    private lateinit var menu: MenuPage
    /**
     * A getter rather than a stored field, so each access goes back to PluginCore.prefs instead of
     * holding an earlier instance.
     */
    private val prefs: AppPrefs get() = PluginCore.prefs

    // Testfunktionen nur in einem debuggable Build.
    private val debuggableBuild by lazy { applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 }

    /**
     * The visible page, written only by show() and saved under STATE_PAGE so a recreated activity
     * reopens the same page.
     */
    private var page: Page = Page.HOME

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainBinding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(mainBinding.root)

        // Ein erneuter Start über den Launcher, während die App schon läuft,
        // schliesst diese zweite Instanz wieder.
        if (!isTaskRoot &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            Intent.ACTION_MAIN == intent.action
        ) {
            // The return matters: without it the rest of setup, observers and the permission
            // request would still run on an activity that is already finishing.
            finish()
            return
        }

        // Hides the navigation and status bars, and sticky immersive mode brings them back only
        // briefly after a swipe.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // The same version text goes to two views, one on the home page and one on the settings
        // page.
        val version = "v${appVersion()}"
        mainBinding.tvVersion.text = version
        mainBinding.tvBuild.text = version

        // The test cards and the test-position switch stay hidden unless the app is debuggable, so
        // release users never reach the test actions.
        if (debuggableBuild) {
            mainBinding.cardArTest.visibility = View.VISIBLE
            mainBinding.cardVideoTest.visibility = View.VISIBLE
            mainBinding.cardMapTest.visibility = View.VISIBLE
            // The map-test legend is the string-array resource with one entry per line.
            mainBinding.tvMapTestLegend.text = resources.getStringArray(R.array.maptest_shapes)
                .joinToString("\n")
            mainBinding.swTestPosition.visibility = View.VISIBLE
        }

        // Erst die Karten, dann alles Weitere: menu.showX(...) unten liest
        // airspaceCard.current, also müssen beide Karten schon existieren.
        airspaceCard = AirspaceCard(this, mainBinding, PluginCore.opsLabels)
        // Each plan action is wrapped in ifConnected, so without a pilot link the user gets a
        // toast and PluginCore is not called.
        plansCard = PlansCard(this, mainBinding, PluginCore.opsLabels, object : PlansCard.Actions {
            override fun choose(planId: Long?) =
                ifConnected { PluginCore.choosePlan(planId) }

            override fun saveKml() = ifConnected { PluginCore.savePlanKml() }

            override fun openRoutes() = ifConnected {
                // A failure reason from openPilotRoutes is shown as a long toast, using the
                // application context so the callback does not depend on this activity.
                PluginCore.openPilotRoutes { reason ->
                    Toast.makeText(applicationContext, reason, Toast.LENGTH_LONG).show()
                }
            }
        })
        // The menu is built after the airspace card because the airspace observer passes
        // airspaceCard.current on to it.
        menu = MenuPage(this, mainBinding, PluginCore.opsLabels)

        // loadSettings runs before wireActions so that filling the switches from prefs does not
        // fire change listeners that would write prefs back or call PluginCore.
        loadSettings()
        wireActions()
        observe()
        renderSettingsSummary()

        // Nach dem Drehen auf der zuletzt offenen Seite weitermachen.
        page = Page.HOME
        // A saved name that no longer matches any Page falls back to HOME instead of failing.
        savedInstanceState?.getString(STATE_PAGE)?.let { saved ->
            page = Page.values().firstOrNull { it.name == saved } ?: Page.HOME
        }
        // byUser=false only sets visibility and title, so restoring after rotation does not reset
        // scroll, hide the keyboard or trigger a plan refresh.
        show(page, byUser = false)
        requestNotificationPermission()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the page name is stored; form field contents are restored by the views themselves
        // or by loadSettings.
        outState.putString(STATE_PAGE, page.name)
    }

    /**
     * Blendet die gewählte Seite ein und die anderen aus. Die Titelzeile oben
     * gehört nur den Unterseiten. Mit `byUser=false` (beim Wiederherstellen)
     * bleiben Scrollposition, Tastatur und Daten unangetastet.
     */
    private fun show(next: Page, byUser: Boolean = true) {
        // Exactly one of the five page containers ends up VISIBLE and the rest GONE, so adding a
        // Page value also needs a line here.
        page = next
        mainBinding.pageHome.visibility     = if (next == Page.HOME)     View.VISIBLE else View.GONE
        mainBinding.pagePlans.visibility    = if (next == Page.PLANS)    View.VISIBLE else View.GONE
        mainBinding.pageAirspace.visibility = if (next == Page.AIRSPACE) View.VISIBLE else View.GONE
        mainBinding.pageLogs.visibility     = if (next == Page.LOGS)     View.VISIBLE else View.GONE
        mainBinding.pageSettings.visibility = if (next == Page.SETTINGS) View.VISIBLE else View.GONE

        val detail = next != Page.HOME
        // The title row with the back button appears only on detail pages; HOME hides it.
        mainBinding.rowPage.visibility = if (detail) View.VISIBLE else View.GONE
        if (detail) {
            mainBinding.tvPageTitle.setText(when (next) {
                Page.PLANS -> R.string.nav_plans
                Page.AIRSPACE -> R.string.nav_airspace
                Page.LOGS -> R.string.nav_logs
                Page.SETTINGS -> R.string.section_settings
                // This branch only completes the exhaustive when; it is never taken because detail
                // is false for HOME.
                Page.HOME -> return
            })
        }
        // Everything below runs only for user navigation, not for restoring state.
        if (!byUser) return
        // Each newly opened page starts at the top instead of keeping the previous page's scroll
        // offset.
        mainBinding.scrollPage.scrollTo(0, 0)

        // Die Tastatur soll die neue Seite nicht verdecken.
        hideKeyboard()

        // Pläne und Logs frisch laden.
        if (next == Page.PLANS || next == Page.LOGS) PluginCore.refreshPlans()
    }

    /** Tastatur zu. */
    private fun hideKeyboard() {
        // If the service cannot be cast to InputMethodManager the method returns without touching
        // focus.
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        manager.hideSoftInputFromWindow(mainBinding.root.windowToken, 0)
        // Clearing focus too keeps an edit field from reopening the keyboard on the new page.
        currentFocus?.clearFocus()
    }

    /** Zurück führt von der Detailseite wieder heim, statt die App zu schliessen. */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back from any detail page goes to HOME with the normal navigation effects; only from
        // HOME does the default behaviour leave the activity.
        if (page != Page.HOME) show(Page.HOME) else super.onBackPressed()
    }

    private fun renderSettingsSummary() {
        // The summary gets two flags: whether a non-blank token is stored and whether monitoring
        // is enabled.
        menu.showSettings(prefs.authToken.isNotBlank(), prefs.monitoringEnabled)
    }

    override fun onResume() {
        super.onResume()
        // The isInitialized check ties refreshing to a finished onCreate, since onCreate can
        // return early before the cards are built.
        if (::plansCard.isInitialized) PluginCore.refreshPlans()
    }

    /**
     * Copies every stored setting into the form; numbers are shown with toString, so the fields
     * always hold plain integers.
     */
    private fun loadSettings() {
        mainBinding.etToken.setText(prefs.authToken)
        mainBinding.etPoll.setText(prefs.pollIntervalMs.toString())
        mainBinding.etMaxTargets.setText(prefs.maxTargets.toString())
        mainBinding.etMaxAge.setText(prefs.maxAgeS.toString())
        mainBinding.swMonitoring.isChecked = prefs.monitoringEnabled
        mainBinding.swAr.isChecked = prefs.arEnabled
        mainBinding.swMap.isChecked = prefs.mapEnabled
        mainBinding.swMapLabels.isChecked = prefs.mapLabelsOnly
        mainBinding.swArText.isChecked = prefs.arTextEnabled
        // The demo switch mirrors PluginCore.demo and treats a null value as off, rather than
        // reading a stored pref.
        mainBinding.swDemo.isChecked = PluginCore.demo.value == true
        mainBinding.swPanel.isChecked = prefs.panelEnabled
        mainBinding.swVideoAlerts.isChecked = prefs.videoAlertsEnabled
        mainBinding.swSound.isChecked = prefs.soundEnabled
        mainBinding.swAdsl.isChecked = prefs.showAdsl
        mainBinding.swRid.isChecked = prefs.showRid
        mainBinding.swAdsb.isChecked = prefs.showAdsb
        mainBinding.swAirspace.isChecked = prefs.airspaceEnabled
        mainBinding.swAirspaceMap.isChecked = prefs.airspaceMapEnabled
        mainBinding.etRadius.setText(prefs.airspaceRadiusKm.toString())
        mainBinding.swPlans.isChecked = prefs.plansEnabled
        // The test-position switch reflects PluginCore.ops.testPosition even though it is only
        // visible in a debuggable build.
        mainBinding.swTestPosition.isChecked = PluginCore.ops.testPosition
    }

    private fun saveSettings() {
        // Only the text fields are written here; switches have already been stored by their own
        // listeners when toggled.
        prefs.authToken = mainBinding.etToken.text.toString()
        // Input that does not parse as Int falls back to a fixed default: for example "1,5" or an
        // empty poll field becomes 1000, and an empty radius becomes 5.
        prefs.pollIntervalMs = mainBinding.etPoll.text.toString().toIntOrNull() ?: AppPrefs.DEFAULT_POLL_MS
        prefs.maxTargets = mainBinding.etMaxTargets.text.toString().toIntOrNull() ?: AppPrefs.DEFAULT_MAX_TARGETS
        prefs.maxAgeS = mainBinding.etMaxAge.text.toString().toIntOrNull() ?: AppPrefs.DEFAULT_MAX_AGE_S
        prefs.airspaceRadiusKm = mainBinding.etRadius.text.toString().toIntOrNull() ?: AppPrefs.DEFAULT_RADIUS_KM
        // Because listeners are already wired at this point, a switch whose stored value now
        // differs from its checked state would fire its listener again; switches that already
        // match stay quiet.
        loadSettings() // Eingaben auf das normalisieren, was wirklich gespeichert wurde
        renderSettingsSummary()
        Toast.makeText(this, R.string.toast_saved, Toast.LENGTH_SHORT).show()
    }

    private fun wireActions() {
        // The four home tiles only switch pages; the data for plans and logs is refreshed inside
        // show().
        mainBinding.navPlans.setOnClickListener { show(Page.PLANS) }
        mainBinding.navAirspace.setOnClickListener { show(Page.AIRSPACE) }
        mainBinding.navLogs.setOnClickListener { show(Page.LOGS) }
        mainBinding.navSettings.setOnClickListener { show(Page.SETTINGS) }

        mainBinding.btnMenu.setOnClickListener { show(Page.HOME) }

        mainBinding.btnSave.setOnClickListener { saveSettings() }

        mainBinding.btnTest.setOnClickListener { testConnection() }
        mainBinding.btnBackToPilot.setOnClickListener {
            // Same check as ifConnected, written out inline.
            if (PluginCore.connected) PluginCore.navigateToPilot()
            else Toast.makeText(this, R.string.toast_not_connected, Toast.LENGTH_SHORT).show()
        }
        mainBinding.btnPilotMap.setOnClickListener {
            if (PluginCore.connected) PluginCore.navigateToPilotMap()
            else Toast.makeText(this, R.string.toast_not_connected, Toast.LENGTH_SHORT).show()
        }
        // These test buttons are additionally enabled or disabled by the test report observers in
        // observe().
        mainBinding.btnArTestPlace.setOnClickListener { ifConnected { PluginCore.arTestPlace() } }
        mainBinding.btnArTestRemove.setOnClickListener { ifConnected { PluginCore.arTestRemove() } }
        mainBinding.btnVideoTest.setOnClickListener { ifConnected { PluginCore.videoTestStart() } }
        mainBinding.btnMapTestDraw.setOnClickListener { ifConnected { PluginCore.mapTestDraw() } }
        mainBinding.btnMapTestLayer.setOnClickListener { ifConnected { PluginCore.mapTestToggleLayer() } }
        mainBinding.btnMapTestRemove.setOnClickListener { ifConnected { PluginCore.mapTestRemove() } }

        // Monitoring goes through PluginCore.setMonitoring rather than a direct pref write, unlike
        // most other switches.
        mainBinding.swMonitoring.setOnCheckedChangeListener { _, on ->
            PluginCore.setMonitoring(on)
        }
        mainBinding.swAr.setOnCheckedChangeListener { _, on -> prefs.arEnabled = on }
        mainBinding.swMap.setOnCheckedChangeListener { _, on -> prefs.mapEnabled = on }
        mainBinding.swMapLabels.setOnCheckedChangeListener { _, on -> prefs.mapLabelsOnly = on }
        mainBinding.swArText.setOnCheckedChangeListener { _, on -> prefs.arTextEnabled = on }
        // Demo mode is also driven through PluginCore; the demo observer sets this switch back
        // only when it differs, so this listener does not loop.
        mainBinding.swDemo.setOnCheckedChangeListener { _, on ->
            PluginCore.setDemo(on)
            // setDemo kann die Überwachung umstellen; den Schalter nur
            // nachziehen, wenn er wirklich abweicht.
            if (mainBinding.swMonitoring.isChecked != prefs.monitoringEnabled) {
                mainBinding.swMonitoring.isChecked = prefs.monitoringEnabled
            }
        }
        // Changing the transformation method moves the cursor, so the old end position is kept and
        // put back, clamped to the text length; a selectionEnd of -1 becomes 0.
        mainBinding.cbShowToken.setOnCheckedChangeListener { _, show ->
            val cursor = mainBinding.etToken.selectionEnd
            mainBinding.etToken.transformationMethod =
                if (show) null else PasswordTransformationMethod.getInstance()
            mainBinding.etToken.setSelection(cursor.coerceIn(0, mainBinding.etToken.text.length))
        }
        mainBinding.swPanel.setOnCheckedChangeListener { _, on -> prefs.panelEnabled = on }
        mainBinding.swVideoAlerts.setOnCheckedChangeListener { _, on -> prefs.videoAlertsEnabled = on }
        mainBinding.swSound.setOnCheckedChangeListener { _, on -> prefs.soundEnabled = on }
        mainBinding.swAdsl.setOnCheckedChangeListener { _, on -> prefs.showAdsl = on }
        mainBinding.swRid.setOnCheckedChangeListener { _, on -> prefs.showRid = on }
        mainBinding.swAdsb.setOnCheckedChangeListener { _, on -> prefs.showAdsb = on }
        mainBinding.swAirspace.setOnCheckedChangeListener { _, on -> prefs.airspaceEnabled = on }
        mainBinding.swAirspaceMap.setOnCheckedChangeListener { _, on ->
            prefs.airspaceMapEnabled = on
            // The map overlay is redrawn immediately with the latest map status, or a default
            // Status when none has arrived yet.
            airspaceCard.showMap(PluginCore.opsMap.value ?: MapShapeLayer.Status(), on)
        }
        mainBinding.swPlans.setOnCheckedChangeListener { _, on -> prefs.plansEnabled = on }
        // The extra debuggableBuild check means that even a toggled switch cannot set the test position
        // outside a debuggable build.
        mainBinding.swTestPosition.setOnCheckedChangeListener { _, on ->
            if (debuggableBuild) PluginCore.ops.testPosition = on
        }
    }

    /** Führt die Aktion nur bei bestehender Verbindung aus, sonst ein Hinweis. */
    private fun ifConnected(action: () -> Unit) {
        // Reads PluginCore.connected at call time, so an action is skipped if the link dropped
        // after the button was drawn.
        if (PluginCore.connected) action()
        else Toast.makeText(this, R.string.toast_not_connected, Toast.LENGTH_SHORT).show()
    }

    /** Prüft Server und Token, ohne auf den normalen Aktualisierungstakt zu warten. */
    private fun testConnection() {
        // The typed token is stored before the fetch even if the user never pressed save, so it
        // persists after a test.
        prefs.authToken = mainBinding.etToken.text.toString()
        // The button stays disabled until the callback runs, which prevents overlapping test
        // requests.
        mainBinding.btnTest.isEnabled = false
        PluginCore.repository.fetchOnce { elapsedMs, snapshot, error ->
            if (isFinishing || isDestroyed) return@fetchOnce // Rückgabe nach Schliessen nicht beachten
            // The message depends on the result: no snapshot means failure with the labelled error
            // or "?", a snapshot with no receiver online gets its own text, and otherwise the
            // read's duration in ms and number of targets are shown.
            mainBinding.btnTest.isEnabled = true
            val message = when {
                snapshot == null -> getString(R.string.toast_test_fail,
                    error?.let { Labels.linkError(this, it.kind, it.detail, it.httpCode) } ?: "?")
                snapshot.noReceiverOnline -> getString(R.string.toast_test_no_receiver, elapsedMs)
                else -> getString(R.string.toast_test_ok, elapsedMs, snapshot.targets.size)
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }


    private fun observe() {
        // Each observe call is bound to this activity as lifecycle owner; several sources only
        // trigger renderStatus because that method reads all of them itself.
        PluginCore.serverState.observe(this) { state ->
            val connected = state == ServerState.CONNECTED
            mainBinding.tvPilotBadge.setText(
                if (connected) R.string.badge_pilot_connected else R.string.badge_pilot_disconnected)
            mainBinding.tvPilotBadge.setBackgroundResource(
                if (connected) R.drawable.bg_badge_ok else R.drawable.bg_badge_err)
            mainBinding.tvPilotBadge.setTextColor(
                ContextCompat.getColor(this,
                    if (connected) R.color.badge_ok_text else R.color.badge_err_text))
            // The badge shows only the pilot connection, while the full status text is rebuilt
            // from all sources.
            renderStatus()
        }
        PluginCore.registered.observe(this) { renderStatus() }
        PluginCore.diag.observe(this) { renderStatus() }
        PluginCore.callLog.observe(this) {
            // The observed value is ignored; the text is built from PilotCalls.log, limited
            // through CALL_ROWS.
            mainBinding.tvCalls.text = Labels.callLog(this, PilotCalls.log, CALL_ROWS)
        }
        PluginCore.videoTest.observe(this) { report ->
            mainBinding.tvVideoTest.text =
                if (report.lines.isEmpty()) getString(R.string.vtest_idle)
                else report.lines.joinToString("\n")
            // The video test can be started again only when no run is in progress.
            mainBinding.btnVideoTest.isEnabled = !report.running
        }
        PluginCore.arTest.observe(this) { report ->
            mainBinding.tvArTest.text =
                if (report.lines.isEmpty()) getString(R.string.artest_idle)
                else report.lines.joinToString("\n")
            // Place and remove are mutually exclusive: place needs nothing placed, remove needs a
            // placed object, and neither works during a run.
            mainBinding.btnArTestPlace.isEnabled = !report.running && !report.placed
            mainBinding.btnArTestRemove.isEnabled = !report.running && report.placed
        }
        PluginCore.mapTest.observe(this) { report ->
            mainBinding.tvMapTest.text =
                if (report.lines.isEmpty()) getString(R.string.maptest_idle)
                else report.lines.joinToString("\n")
            mainBinding.btnMapTestDraw.isEnabled = !report.running && !report.drawn
            // The layer toggle needs a drawn shape and the layer flag set; remove needs only a
            // drawn shape.
            mainBinding.btnMapTestLayer.isEnabled = !report.running && report.drawn && report.layer
            mainBinding.btnMapTestRemove.isEnabled = !report.running && report.drawn
        }
        PluginCore.monitoring.observe(this) {
            renderStatus()
            // The settings summary also shows monitoring, so it is refreshed here and not only
            // after saving.
            renderSettingsSummary()
        }
        PluginCore.aircraftModel.observe(this) { renderStatus() }
        PluginCore.demo.observe(this) { on ->
            if (mainBinding.swDemo.isChecked != (on == true)) mainBinding.swDemo.isChecked = (on == true)
            renderStatus()
        }
        PluginCore.trafficState.observe(this) { state ->
            renderSourceBadge(state)
            renderStatus()
            // Badge, status and target list all come from the same TrafficState, so they update
            // together.
            renderTargets(state)
        }
        PluginCore.airspace.observe(this) {
            // Null is shown as AirspaceState.OFF; show() must run first because the menu line
            // reads the card's current value afterwards.
            airspaceCard.show(it ?: AirspaceState.OFF)
            // Dieselbe Zahl zeigt auch die Hauptseite.
            menu.showAirspace(airspaceCard.current)
        }
        PluginCore.opsMap.observe(this) {
            // The overlay is drawn only as far as the stored airspace-map switch allows, the same
            // rule as in its listener.
            airspaceCard.showMap(it ?: MapShapeLayer.Status(), prefs.airspaceMapEnabled)
        }
        PluginCore.plans.observe(this) {
            // A null plans value is shown as the OFF page on both the plans card and the home
            // menu.
            val page = it ?: OpsPresenter.PlansPage.OFF
            plansCard.show(page)
            menu.showPlans(page.view)
        }
        PluginCore.kml.observe(this) { plansCard.showKml(it) }
    }

    /** Kleiner Statuspunkt für die Datenquelle. */
    private fun renderSourceBadge(state: TrafficState) {
        // A link that is Ok but reports no receiver online is shown with the error badge, because
        // no traffic can arrive in that case.
        val (text, background, color) = when (state.link) {
            is LinkState.Ok -> if (state.snapshot?.noReceiverOnline == true)
                Triple(R.string.badge_source_error, R.drawable.bg_badge_err, R.color.badge_err_text)
            else Triple(R.string.badge_source_ok, R.drawable.bg_badge_ok, R.color.badge_ok_text)
            is LinkState.Error -> Triple(R.string.badge_source_error, R.drawable.bg_badge_err, R.color.badge_err_text)
            is LinkState.Idle -> Triple(R.string.badge_source_idle, R.drawable.bg_badge_idle, R.color.badge_idle_text)
        }
        mainBinding.tvSourceBadge.setText(text)
        mainBinding.tvSourceBadge.setBackgroundResource(background)
        mainBinding.tvSourceBadge.setTextColor(ContextCompat.getColor(this, color))
    }

    // Statuszeilen in fester Reihenfolge.
    private fun renderStatus() {
        // Missing traffic state is treated as TrafficState.IDLE, so the lines below always have a
        // link and own source to show.
        val state = PluginCore.trafficState.value ?: TrafficState.IDLE
        val lines = mutableListOf<String>()
        val demoOn = PluginCore.demo.value == true
        // The demo line appears if demo mode is switched on or if the state itself is labelled as
        // demo; the missing position warning needs the state to be demo data.
        if (demoOn || Labels.isDemo(state)) {
            lines.add(getString(R.string.status_demo))
            if (Labels.isDemo(state) && state.ownSource == OwnSource.NONE) {
                lines.add(getString(R.string.status_demo_no_position))
            }
        }
        lines.add(getString(
            if (PluginCore.registered.value == true) R.string.status_registration_ok
            else R.string.status_registration_pending))
        // The aircraft line uses the model name when OwnAircraft reports one, otherwise a fixed
        // "none" text.
        OwnAircraft.model()?.let { lines.add(getString(R.string.status_aircraft, it)) }
            ?: lines.add(getString(R.string.status_aircraft_none))
        lines.addAll(Labels.diagLines(this, prefs, PluginCore.connected,
            PluginCore.diag.value ?: PluginCore.PilotDiag()))

        // The monitoring line includes the poll interval in milliseconds taken from the prefs.
        if (PluginCore.monitoring.value == true) {
            lines.add(getString(R.string.status_monitoring_on, prefs.pollIntervalMs))
        } else {
            lines.add(getString(R.string.status_monitoring_off))
        }

        val link = state.link
        lines.add(when (link) {
            is LinkState.Ok -> getString(R.string.status_link_ok, link.latencyMs)
            is LinkState.Error -> {
                val reason = Labels.linkError(this, link.kind, link.detail, link.httpCode)
                val failed = getString(R.string.status_link_error, reason)
                // The retry delay is added only from five seconds up: with retryInS 3 only the
                // error text is shown, with 12 it is wrapped in the retry text with 12.
                if (link.retryInS >= 5) getString(R.string.status_retry, failed, link.retryInS)
                else failed
            }
            is LinkState.Idle -> getString(R.string.status_link_idle)
        })
        // A snapshot can outlive a failed link; in that case a stale marker is added before the
        // old server figures.
        state.snapshot?.let { snap ->
            if (link is LinkState.Error) lines.add(getString(R.string.status_stale))
            snap.server?.let {
                // With no receiver online the line names only the service; otherwise it lists
                // online count and number of receivers.
                lines.add(if (it.online == 0) getString(R.string.status_server_none, snap.service)
                          else getString(R.string.status_server,
                                         snap.service, it.online, it.receivers.size))
            }
            lines.add(getString(R.string.status_targets_server,
                                snap.adslTargets, snap.ridTargets, snap.adsbTargets))
        }
        // Woher der Eigenbezug kommt.
        lines.add(when (state.ownSource) {
            OwnSource.AIRCRAFT -> getString(R.string.status_reference_aircraft)
            OwnSource.NONE -> getString(R.string.status_reference_none)
        })
        // Eigene Höhe nur mit gültiger Referenz.
        if (state.ownSource == OwnSource.AIRCRAFT) {
            Labels.ownAltitude(this, OwnAircraft.altitude())?.let { lines.add(it) }
        }
        Labels.rtk(this, OwnAircraft.rtkInUse())?.let { lines.add(it) }
        // Serial length and trial sources are added only in a debuggable build with a live pilot
        // connection.
        if (debuggableBuild && PluginCore.connected) {
            lines.add(Labels.serial(this, OwnAircraft.serialLength()))
            lines.add(PluginCore.opsLabels.trialSources(
                OwnAircraft.controllerPosition() != null, OwnAircraft.flyingKnown()))
        }
        // Eigene Firmenziele im letzten Paket.
        val snapshot = state.snapshot
        if (snapshot != null) {
            // Counts targets flagged as own in the last snapshot, even if they are not in the
            // displayed list.
            val own = snapshot.targets.count { it.own }
            lines.add(getString(R.string.status_company_received, own))

            // With a known serial the line tells whether and how long ago the own aircraft was
            // heard; without one, a hint appears only if own targets arrived anyway.
            if (state.serialKnown) {
                lines.add(state.self?.let { getString(R.string.status_self_heard, Labels.ageS(it)) }
                          ?: getString(R.string.status_self_not_heard))
            } else if (own > 0) {
                lines.add(getString(R.string.status_company_no_serial))
            }
        }
        // The worst alarm level always ends the status, and the lines are joined with newlines
        // without a trailing one.
        lines.add(getString(R.string.status_worst, Labels.level(this, state.worstAlarm)))
        mainBinding.tvStatus.text = lines.joinToString("\n")
    }

    /**
     * Zielliste: zuerst die fremden Ziele, danach die eigene Firma abgesetzt.
     * Ohne Ziele steht der Grund da, rot, wenn die Quelle blind ist.
     */
    private fun renderTargets(state: TrafficState) {
        // The feed classification decides both the text colour and which empty-list message
        // appears.
        val feed = Feed.of(state)
        // Ist die Abfrage aus, gilt das Warten auf die erste Meldung ebenfalls als blind.
        val off = feed == Feed.WAITING && !prefs.monitoringEnabled
        // Red is used only with an empty list: for example monitoring off, feed WAITING and no
        // targets gives red text with the blind reason, while any targets keep normal colour.
        val blind = (feed.blind || off) && state.targets.isEmpty()
        mainBinding.tvTargets.setTextColor(ContextCompat.getColor(this,
            if (blind) R.color.badge_err_text else R.color.text_primary))

        if (state.targets.isEmpty()) {
            mainBinding.tvTargets.text = when {
                blind -> getString(R.string.targets_blind, Labels.feedReason(this, state, feed))
                // Waiting with monitoring on gives the waiting text; any other empty case shows
                // the plain none text.
                feed == Feed.WAITING -> getString(R.string.targets_waiting)
                else -> getString(R.string.targets_none)
            }
            return
        }
        val sb = StringBuilder()
        // Other traffic is taken by filtering isCompany from targets, while the company section
        // uses the separate state.company list.
        val others = state.targets.filterNot { it.isCompany }
        // If only company targets exist, the other-traffic section still begins with the none
        // text, so both sections stay visible.
        if (others.isEmpty()) sb.append(getString(R.string.targets_none)).append('\n')
        others.forEach { row(sb, it) }
        if (state.company.isNotEmpty()) {
            sb.append('\n').append(getString(R.string.targets_company, state.company.size)).append('\n')
            state.company.forEach {
                row(sb, it)
                val reason = Labels.companyReason(this, it).orEmpty()
                val flying = Labels.flying(this, it.target.airborne)
                // Each company row gets an indented second line with the company reason, empty if
                // Labels returns null, and the flying state.
                sb.append("    ").append(reason).append(" · ").append(flying).append('\n')
            }
        }
        // Kein abschliessender Umbruch.
        mainBinding.tvTargets.text = sb.toString().trimEnd()
    }

    // Eine Zeile im festen Zeichenraster, danach die Höhenangaben.
    private fun row(sb: StringBuilder, v: TrafficView) {
        // Kind is cut to 5 characters and label to 10 so those columns keep a fixed width;
        // distance and vertical values are padded but not cut, so longer values shift later
        // columns.
        val t = v.target
        val kind = Labels.kind(this, t.kind).take(5)
        val label = t.label.take(10)
        val distance = Labels.distance(this, v)
        val vertical = Labels.vertical(v)
        val category = Labels.category(this, t).orEmpty()
        // Padding example: kind "Heli" becomes "Heli " and a 4-character distance is right-aligned
        // in 9 places; the default locale controls how the alarm number is formatted.
        sb.append(String.format(
            Locale.getDefault(), "%d %-5s %-10s %9s %7s  %s",
            v.alarm, kind, label, distance, vertical, category,
        ))
        // Altitudes follow after two spaces, then the emergency text only for targets flagged as
        // emergency.
        sb.append("  ").append(Labels.altitudes(this, v))
        if (t.emergency) sb.append("  ").append(getString(R.string.emergency))
        sb.append('\n')
    }

    private fun requestNotificationPermission() {
        // The runtime notification permission exists only from Android 13 (TIRAMISU) on; older
        // versions return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // Already granted means no prompt, so the request is made at most once per onCreate.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the prompt is cancelled, gives no toast; only an explicit
        // denial shows the notification hint.
        if (requestCode == REQ_NOTIFICATIONS && grantResults.isNotEmpty() &&
            grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.toast_notifications, Toast.LENGTH_LONG).show()
        }
    }

    /** Versionsname aus dem Paket, dahinter die Build-Kennung, falls vorhanden. */
    @Suppress("DEPRECATION")
    private fun appVersion(): String {
        // Any failure, or a null versionName, gives "?" instead of crashing onCreate.
        val name = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
        } catch (e: Exception) {
            "?"
        }
        val built = buildId()
        // Without a build id only the version name is shown; otherwise the result has the form
        // name · build id.
        return if (built.isEmpty()) name else "$name · build $built"
    }

    /** Build-Kennung aus der String-Resource `volantisops_build_id`, sonst leer. */
    private fun buildId(): String = try {
        // getIdentifier returns 0 when the resource does not exist, which gives an empty id
        // instead of a lookup error.
        val id = resources.getIdentifier("volantisops_build_id", "string", packageName)
        if (id != 0) getString(id).trim() else ""
    } catch (e: Exception) {
        ""
    }

    /** Die Seiten, die die App kennt. */
    private enum class Page { HOME, PLANS, AIRSPACE, LOGS, SETTINGS }

    companion object {
        /**
         * Request code used to match the answer in onRequestPermissionsResult.
         */
        private const val REQ_NOTIFICATIONS = 1
        /**
         * Passed to Labels.callLog together with PilotCalls.log when the call list is drawn.
         */
        private const val CALL_ROWS = 30
        // Schlüssel, unter dem die offene Seite zum Wiederherstellen gemerkt wird.
        private const val STATE_PAGE = "page"
    }
}
