/*
 * Binds the views of the activity_main layout to typed, final fields, so a caller can reach each
 * widget without doing its own ID lookups. A caller either inflates the layout through one of the
 * inflate methods or passes an already inflated root to bind. Both paths end in bind, which
 * searches for every required view by resource ID. If one is absent, bind gives up at that view
 * and throws a NullPointerException that names it. When every lookup succeeds, bind passes all the
 * views to the private constructor, which only stores them. The root must be a ScrollView, and the
 * scrollPage field refers to that same root object.
 */
package ch.dravalix.volantisops.pilot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.dravalix.volantisops.pilot.R;

/**
 * Objects of this class exist only after bind has found every required view, because the
 * constructor is private. So none of the public fields is null in a constructed binding. Inflating
 * twice gives two independent bindings over two separate view trees.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot. bind stores the same object here and in
   * scrollPage, so the two fields refer to one ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The fourteen Button fields, like every public field below, are final and set once by the
   * constructor. To point a field at a different widget, build a new binding over a new tree; the
   * field cannot be reassigned.
   */
  @NonNull
  public final Button btnArTestPlace;

  @NonNull
  public final Button btnArTestRemove;

  @NonNull
  public final Button btnBackToPilot;

  @NonNull
  public final Button btnMapTestDraw;

  @NonNull
  public final Button btnMapTestLayer;

  @NonNull
  public final Button btnMapTestRemove;

  @NonNull
  public final Button btnMenu;

  @NonNull
  public final Button btnPilotMap;

  @NonNull
  public final Button btnPlanKml;

  @NonNull
  public final Button btnPlanNone;

  @NonNull
  public final Button btnPlanRoutes;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnTest;

  @NonNull
  public final Button btnVideoTest;

  /**
   * These three LinearLayout fields, and the other LinearLayout fields further down, fix only the
   * declared class. bind accepts any view whose class is LinearLayout or a subclass of it.
   */
  @NonNull
  public final LinearLayout cardArTest;

  @NonNull
  public final LinearLayout cardMapTest;

  @NonNull
  public final LinearLayout cardVideoTest;

  /**
   * Declared as a CheckBox. If a layout put a plain Button or a switch under this ID, bind would
   * fail with a ClassCastException rather than the missing-view exception.
   */
  @NonNull
  public final CheckBox cbShowToken;

  /**
   * The five EditText fields are held as views only. Nothing in this class reads, parses or checks
   * their text.
   */
  @NonNull
  public final EditText etMaxAge;

  @NonNull
  public final EditText etMaxTargets;

  @NonNull
  public final EditText etPoll;

  @NonNull
  public final EditText etRadius;

  @NonNull
  public final EditText etToken;

  /**
   * Four list containers. The binding only holds the layout objects and never adds or removes
   * their child views.
   */
  @NonNull
  public final LinearLayout listDabs;

  @NonNull
  public final LinearLayout listLogs;

  @NonNull
  public final LinearLayout listPlans;

  @NonNull
  public final LinearLayout listZones;

  /**
   * Four nav containers; by name, each pairs with a tvNav text view further down. The binding does
   * not link the two in any way.
   */
  @NonNull
  public final LinearLayout navAirspace;

  @NonNull
  public final LinearLayout navLogs;

  @NonNull
  public final LinearLayout navPlans;

  @NonNull
  public final LinearLayout navSettings;

  /**
   * Five page layouts. The binding stores only references, so it does not track which page is
   * showing.
   */
  @NonNull
  public final LinearLayout pageAirspace;

  @NonNull
  public final LinearLayout pageHome;

  @NonNull
  public final LinearLayout pageLogs;

  @NonNull
  public final LinearLayout pagePlans;

  @NonNull
  public final LinearLayout pageSettings;

  /**
   * Two more LinearLayout rows, checked in bind like the others for presence and type only.
   */
  @NonNull
  public final LinearLayout rowPage;

  @NonNull
  public final LinearLayout rowPlanActions;

  /**
   * Not found by ID like the other fields. bind casts the root view itself into this field, so it
   * is the same object getRoot returns.
   */
  @NonNull
  public final ScrollView scrollPage;

  /**
   * Sixteen SwitchCompat fields from the AppCompat library. If a layout used the framework Switch
   * class for one of these IDs, the cast in bind would fail, because the two classes share only
   * their CompoundButton base.
   */
  @NonNull
  public final SwitchCompat swAdsb;

  @NonNull
  public final SwitchCompat swAdsl;

  @NonNull
  public final SwitchCompat swAirspace;

  @NonNull
  public final SwitchCompat swAirspaceMap;

  @NonNull
  public final SwitchCompat swAr;

  @NonNull
  public final SwitchCompat swArText;

  @NonNull
  public final SwitchCompat swDemo;

  @NonNull
  public final SwitchCompat swMap;

  @NonNull
  public final SwitchCompat swMapLabels;

  @NonNull
  public final SwitchCompat swMonitoring;

  @NonNull
  public final SwitchCompat swPanel;

  @NonNull
  public final SwitchCompat swPlans;

  @NonNull
  public final SwitchCompat swRid;

  @NonNull
  public final SwitchCompat swSound;

  @NonNull
  public final SwitchCompat swTestPosition;

  @NonNull
  public final SwitchCompat swVideoAlerts;

  /**
   * Thirty-six TextView fields. Button, EditText and CheckBox all extend TextView, so bind would
   * also accept one of them under a text-view ID. The reverse does not hold: a plain TextView
   * under a button ID fails with a ClassCastException.
   */
  @NonNull
  public final TextView tvAirspaceDabs;

  @NonNull
  public final TextView tvAirspaceFooter;

  @NonNull
  public final TextView tvAirspaceHelp;

  @NonNull
  public final TextView tvAirspaceHint;

  @NonNull
  public final TextView tvAirspaceMap;

  @NonNull
  public final TextView tvAirspaceStatus;

  @NonNull
  public final TextView tvAirspaceZone;

  @NonNull
  public final TextView tvArTest;

  @NonNull
  public final TextView tvBuild;

  @NonNull
  public final TextView tvCalls;

  @NonNull
  public final TextView tvDabsTitle;

  @NonNull
  public final TextView tvDemoHelp;

  @NonNull
  public final TextView tvLogsNote;

  @NonNull
  public final TextView tvLogsStatus;

  @NonNull
  public final TextView tvMapTest;

  @NonNull
  public final TextView tvMapTestLegend;

  @NonNull
  public final TextView tvNavAirspace;

  @NonNull
  public final TextView tvNavLogs;

  @NonNull
  public final TextView tvNavPlans;

  @NonNull
  public final TextView tvNavSettings;

  @NonNull
  public final TextView tvPageTitle;

  @NonNull
  public final TextView tvPilotBadge;

  @NonNull
  public final TextView tvPlanChosen;

  @NonNull
  public final TextView tvPlanKml;

  @NonNull
  public final TextView tvPlansHelp;

  @NonNull
  public final TextView tvPlansHint;

  @NonNull
  public final TextView tvPlansStatus;

  @NonNull
  public final TextView tvPlansTitle;

  @NonNull
  public final TextView tvSourceBadge;

  @NonNull
  public final TextView tvSourceHelp;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTargets;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final TextView tvVideoTest;

  @NonNull
  public final TextView tvZonesTitle;

  /**
   * Private and called only from bind, after every lookup has produced a non-null view. The
   * parameter order must match the argument order in bind exactly. Many neighbouring parameters
   * share a type, so a swap would still compile but wire the wrong widget into a field.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnArTestPlace,
      @NonNull Button btnArTestRemove, @NonNull Button btnBackToPilot,
      @NonNull Button btnMapTestDraw, @NonNull Button btnMapTestLayer,
      @NonNull Button btnMapTestRemove, @NonNull Button btnMenu, @NonNull Button btnPilotMap,
      @NonNull Button btnPlanKml, @NonNull Button btnPlanNone, @NonNull Button btnPlanRoutes,
      @NonNull Button btnSave, @NonNull Button btnTest, @NonNull Button btnVideoTest,
      @NonNull LinearLayout cardArTest, @NonNull LinearLayout cardMapTest,
      @NonNull LinearLayout cardVideoTest, @NonNull CheckBox cbShowToken, @NonNull EditText etMaxAge,
      @NonNull EditText etMaxTargets, @NonNull EditText etPoll, @NonNull EditText etRadius,
      @NonNull EditText etToken, @NonNull LinearLayout listDabs, @NonNull LinearLayout listLogs,
      @NonNull LinearLayout listPlans, @NonNull LinearLayout listZones,
      @NonNull LinearLayout navAirspace, @NonNull LinearLayout navLogs,
      @NonNull LinearLayout navPlans, @NonNull LinearLayout navSettings,
      @NonNull LinearLayout pageAirspace, @NonNull LinearLayout pageHome,
      @NonNull LinearLayout pageLogs, @NonNull LinearLayout pagePlans,
      @NonNull LinearLayout pageSettings, @NonNull LinearLayout rowPage,
      @NonNull LinearLayout rowPlanActions, @NonNull ScrollView scrollPage,
      @NonNull SwitchCompat swAdsb, @NonNull SwitchCompat swAdsl, @NonNull SwitchCompat swAirspace,
      @NonNull SwitchCompat swAirspaceMap, @NonNull SwitchCompat swAr,
      @NonNull SwitchCompat swArText, @NonNull SwitchCompat swDemo, @NonNull SwitchCompat swMap,
      @NonNull SwitchCompat swMapLabels, @NonNull SwitchCompat swMonitoring,
      @NonNull SwitchCompat swPanel, @NonNull SwitchCompat swPlans, @NonNull SwitchCompat swRid,
      @NonNull SwitchCompat swSound, @NonNull SwitchCompat swTestPosition,
      @NonNull SwitchCompat swVideoAlerts, @NonNull TextView tvAirspaceDabs,
      @NonNull TextView tvAirspaceFooter, @NonNull TextView tvAirspaceHelp,
      @NonNull TextView tvAirspaceHint, @NonNull TextView tvAirspaceMap,
      @NonNull TextView tvAirspaceStatus, @NonNull TextView tvAirspaceZone,
      @NonNull TextView tvArTest, @NonNull TextView tvBuild, @NonNull TextView tvCalls,
      @NonNull TextView tvDabsTitle, @NonNull TextView tvDemoHelp, @NonNull TextView tvLogsNote,
      @NonNull TextView tvLogsStatus, @NonNull TextView tvMapTest, @NonNull TextView tvMapTestLegend,
      @NonNull TextView tvNavAirspace, @NonNull TextView tvNavLogs, @NonNull TextView tvNavPlans,
      @NonNull TextView tvNavSettings, @NonNull TextView tvPageTitle,
      @NonNull TextView tvPilotBadge, @NonNull TextView tvPlanChosen, @NonNull TextView tvPlanKml,
      @NonNull TextView tvPlansHelp, @NonNull TextView tvPlansHint, @NonNull TextView tvPlansStatus,
      @NonNull TextView tvPlansTitle, @NonNull TextView tvSourceBadge,
      @NonNull TextView tvSourceHelp, @NonNull TextView tvStatus, @NonNull TextView tvTargets,
      @NonNull TextView tvTitle, @NonNull TextView tvVersion, @NonNull TextView tvVideoTest,
      @NonNull TextView tvZonesTitle) {
    // Plain assignments with no checks of their own; the non-null guarantee comes entirely from
    // bind having rejected missing views.
    this.rootView = rootView;
    this.btnArTestPlace = btnArTestPlace;
    this.btnArTestRemove = btnArTestRemove;
    this.btnBackToPilot = btnBackToPilot;
    this.btnMapTestDraw = btnMapTestDraw;
    this.btnMapTestLayer = btnMapTestLayer;
    this.btnMapTestRemove = btnMapTestRemove;
    this.btnMenu = btnMenu;
    this.btnPilotMap = btnPilotMap;
    this.btnPlanKml = btnPlanKml;
    this.btnPlanNone = btnPlanNone;
    this.btnPlanRoutes = btnPlanRoutes;
    this.btnSave = btnSave;
    this.btnTest = btnTest;
    this.btnVideoTest = btnVideoTest;
    this.cardArTest = cardArTest;
    this.cardMapTest = cardMapTest;
    this.cardVideoTest = cardVideoTest;
    this.cbShowToken = cbShowToken;
    this.etMaxAge = etMaxAge;
    this.etMaxTargets = etMaxTargets;
    this.etPoll = etPoll;
    this.etRadius = etRadius;
    this.etToken = etToken;
    this.listDabs = listDabs;
    this.listLogs = listLogs;
    this.listPlans = listPlans;
    this.listZones = listZones;
    this.navAirspace = navAirspace;
    this.navLogs = navLogs;
    this.navPlans = navPlans;
    this.navSettings = navSettings;
    this.pageAirspace = pageAirspace;
    this.pageHome = pageHome;
    this.pageLogs = pageLogs;
    this.pagePlans = pagePlans;
    this.pageSettings = pageSettings;
    this.rowPage = rowPage;
    this.rowPlanActions = rowPlanActions;
    this.scrollPage = scrollPage;
    this.swAdsb = swAdsb;
    this.swAdsl = swAdsl;
    this.swAirspace = swAirspace;
    this.swAirspaceMap = swAirspaceMap;
    this.swAr = swAr;
    this.swArText = swArText;
    this.swDemo = swDemo;
    this.swMap = swMap;
    this.swMapLabels = swMapLabels;
    this.swMonitoring = swMonitoring;
    this.swPanel = swPanel;
    this.swPlans = swPlans;
    this.swRid = swRid;
    this.swSound = swSound;
    this.swTestPosition = swTestPosition;
    this.swVideoAlerts = swVideoAlerts;
    this.tvAirspaceDabs = tvAirspaceDabs;
    this.tvAirspaceFooter = tvAirspaceFooter;
    this.tvAirspaceHelp = tvAirspaceHelp;
    this.tvAirspaceHint = tvAirspaceHint;
    this.tvAirspaceMap = tvAirspaceMap;
    this.tvAirspaceStatus = tvAirspaceStatus;
    this.tvAirspaceZone = tvAirspaceZone;
    this.tvArTest = tvArTest;
    this.tvBuild = tvBuild;
    this.tvCalls = tvCalls;
    this.tvDabsTitle = tvDabsTitle;
    this.tvDemoHelp = tvDemoHelp;
    this.tvLogsNote = tvLogsNote;
    this.tvLogsStatus = tvLogsStatus;
    this.tvMapTest = tvMapTest;
    this.tvMapTestLegend = tvMapTestLegend;
    this.tvNavAirspace = tvNavAirspace;
    this.tvNavLogs = tvNavLogs;
    this.tvNavPlans = tvNavPlans;
    this.tvNavSettings = tvNavSettings;
    this.tvPageTitle = tvPageTitle;
    this.tvPilotBadge = tvPilotBadge;
    this.tvPlanChosen = tvPlanChosen;
    this.tvPlanKml = tvPlanKml;
    this.tvPlansHelp = tvPlansHelp;
    this.tvPlansHint = tvPlansHint;
    this.tvPlansStatus = tvPlansStatus;
    this.tvPlansTitle = tvPlansTitle;
    this.tvSourceBadge = tvSourceBadge;
    this.tvSourceHelp = tvSourceHelp;
    this.tvStatus = tvStatus;
    this.tvTargets = tvTargets;
    this.tvTitle = tvTitle;
    this.tvVersion = tvVersion;
    this.tvVideoTest = tvVideoTest;
    this.tvZonesTitle = tvZonesTitle;
  }

  /**
   * Returns the stored root, the same ScrollView held in scrollPage. Repeated calls return that
   * one object and inflate nothing.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shortcut for the three-argument form with no parent and no attaching. The root therefore gets
   * no layout parameters from a parent, and the caller must add it to a view tree itself.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates activity_main and then binds it. When attachToParent is true, parent must be
   * non-null. Otherwise parent.addView throws a NullPointerException before bind runs.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, even when the caller asked for it, so the returned view
    // is the layout's own root; the parent, when given, only supplies layout parameters. With
    // true, LayoutInflater would return the parent instead, and bind would then search and cast
    // the wrong view.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching is done by hand after inflation. With attachToParent true, the ScrollView is added
    // as parent's last child.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach. So if a required view is missing, the root has already been
    // added to parent by the time the exception is thrown.
    return bind(root);
  }

  /**
   * Binds an already inflated view tree. rootView must be a ScrollView and must hold a view of a
   * matching type for each required ID. Otherwise the method throws before the constructor runs,
   * so a partly filled binding never exists.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first one missing ends the lookup
    // and its ID is reported below.
    int id;
    // A labeled block used as a forward jump. Every failed lookup breaks out of it, which skips
    // the return at its end and lands on the error code after it. The local id holds the ID of the
    // lookup being tried, so after a break it names the view that was not found.
    missingId: {
      // Each step sets id before searching, not after. That way a failing lookup leaves its own ID
      // in id for the error message.
      id = R.id.btnArTestPlace;
      // findChildViewById is generic, so its result is cast to Button at this assignment. If a
      // view with this ID has another type, a ClassCastException is thrown here and the
      // missing-view message is never reached.
      Button btnArTestPlace = ViewBindings.findChildViewById(rootView, id);
      // Only a null result, meaning no view with this ID was found under rootView, takes the
      // break. Every later lookup follows this same three-step pattern.
      if (btnArTestPlace == null) {
        break missingId;
      }

      id = R.id.btnArTestRemove;
      Button btnArTestRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnArTestRemove == null) {
        break missingId;
      }

      id = R.id.btnBackToPilot;
      Button btnBackToPilot = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToPilot == null) {
        break missingId;
      }

      id = R.id.btnMapTestDraw;
      Button btnMapTestDraw = ViewBindings.findChildViewById(rootView, id);
      if (btnMapTestDraw == null) {
        break missingId;
      }

      id = R.id.btnMapTestLayer;
      Button btnMapTestLayer = ViewBindings.findChildViewById(rootView, id);
      if (btnMapTestLayer == null) {
        break missingId;
      }

      id = R.id.btnMapTestRemove;
      Button btnMapTestRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnMapTestRemove == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      Button btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnPilotMap;
      Button btnPilotMap = ViewBindings.findChildViewById(rootView, id);
      if (btnPilotMap == null) {
        break missingId;
      }

      id = R.id.btnPlanKml;
      Button btnPlanKml = ViewBindings.findChildViewById(rootView, id);
      if (btnPlanKml == null) {
        break missingId;
      }

      id = R.id.btnPlanNone;
      Button btnPlanNone = ViewBindings.findChildViewById(rootView, id);
      if (btnPlanNone == null) {
        break missingId;
      }

      id = R.id.btnPlanRoutes;
      Button btnPlanRoutes = ViewBindings.findChildViewById(rootView, id);
      if (btnPlanRoutes == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnTest;
      Button btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.btnVideoTest;
      Button btnVideoTest = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoTest == null) {
        break missingId;
      }

      // Lookups run in the same order as the fields, which is alphabetical by field name. When
      // several views are missing, only the first in that order is reported; once that one is
      // added to the layout, the next run reports the next.
      id = R.id.cardArTest;
      LinearLayout cardArTest = ViewBindings.findChildViewById(rootView, id);
      if (cardArTest == null) {
        break missingId;
      }

      id = R.id.cardMapTest;
      LinearLayout cardMapTest = ViewBindings.findChildViewById(rootView, id);
      if (cardMapTest == null) {
        break missingId;
      }

      id = R.id.cardVideoTest;
      LinearLayout cardVideoTest = ViewBindings.findChildViewById(rootView, id);
      if (cardVideoTest == null) {
        break missingId;
      }

      id = R.id.cbShowToken;
      CheckBox cbShowToken = ViewBindings.findChildViewById(rootView, id);
      if (cbShowToken == null) {
        break missingId;
      }

      // Trace with a layout lacking only etMaxAge: the fourteen button lookups, the three card
      // lookups and cbShowToken all succeed. Then id becomes R.id.etMaxAge, this lookup returns
      // null, and control leaves the block carrying that ID. The remaining lookups never run, and
      // the exception names etMaxAge.
      id = R.id.etMaxAge;
      EditText etMaxAge = ViewBindings.findChildViewById(rootView, id);
      if (etMaxAge == null) {
        break missingId;
      }

      id = R.id.etMaxTargets;
      EditText etMaxTargets = ViewBindings.findChildViewById(rootView, id);
      if (etMaxTargets == null) {
        break missingId;
      }

      id = R.id.etPoll;
      EditText etPoll = ViewBindings.findChildViewById(rootView, id);
      if (etPoll == null) {
        break missingId;
      }

      id = R.id.etRadius;
      EditText etRadius = ViewBindings.findChildViewById(rootView, id);
      if (etRadius == null) {
        break missingId;
      }

      id = R.id.etToken;
      EditText etToken = ViewBindings.findChildViewById(rootView, id);
      if (etToken == null) {
        break missingId;
      }

      // Only presence and type are checked for the list containers, so an empty container with the
      // right ID passes.
      id = R.id.listDabs;
      LinearLayout listDabs = ViewBindings.findChildViewById(rootView, id);
      if (listDabs == null) {
        break missingId;
      }

      id = R.id.listLogs;
      LinearLayout listLogs = ViewBindings.findChildViewById(rootView, id);
      if (listLogs == null) {
        break missingId;
      }

      id = R.id.listPlans;
      LinearLayout listPlans = ViewBindings.findChildViewById(rootView, id);
      if (listPlans == null) {
        break missingId;
      }

      id = R.id.listZones;
      LinearLayout listZones = ViewBindings.findChildViewById(rootView, id);
      if (listZones == null) {
        break missingId;
      }

      // The nav containers are looked up by ID only; no click listener or other behavior is set on
      // them here.
      id = R.id.navAirspace;
      LinearLayout navAirspace = ViewBindings.findChildViewById(rootView, id);
      if (navAirspace == null) {
        break missingId;
      }

      id = R.id.navLogs;
      LinearLayout navLogs = ViewBindings.findChildViewById(rootView, id);
      if (navLogs == null) {
        break missingId;
      }

      id = R.id.navPlans;
      LinearLayout navPlans = ViewBindings.findChildViewById(rootView, id);
      if (navPlans == null) {
        break missingId;
      }

      id = R.id.navSettings;
      LinearLayout navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      // All five page layouts must be present when bind runs. A layout variant that dropped one
      // would make bind throw, naming that page's ID.
      id = R.id.pageAirspace;
      LinearLayout pageAirspace = ViewBindings.findChildViewById(rootView, id);
      if (pageAirspace == null) {
        break missingId;
      }

      id = R.id.pageHome;
      LinearLayout pageHome = ViewBindings.findChildViewById(rootView, id);
      if (pageHome == null) {
        break missingId;
      }

      id = R.id.pageLogs;
      LinearLayout pageLogs = ViewBindings.findChildViewById(rootView, id);
      if (pageLogs == null) {
        break missingId;
      }

      id = R.id.pagePlans;
      LinearLayout pagePlans = ViewBindings.findChildViewById(rootView, id);
      if (pagePlans == null) {
        break missingId;
      }

      id = R.id.pageSettings;
      LinearLayout pageSettings = ViewBindings.findChildViewById(rootView, id);
      if (pageSettings == null) {
        break missingId;
      }

      id = R.id.rowPage;
      LinearLayout rowPage = ViewBindings.findChildViewById(rootView, id);
      if (rowPage == null) {
        break missingId;
      }

      id = R.id.rowPlanActions;
      LinearLayout rowPlanActions = ViewBindings.findChildViewById(rootView, id);
      if (rowPlanActions == null) {
        break missingId;
      }

      // Not looked up: the root itself is cast to ScrollView and stored here, so this step can
      // never take the break. If the root is some other type, this cast throws a
      // ClassCastException after all the earlier lookups have succeeded, and no switch or text
      // view is ever searched for.
      ScrollView scrollPage = (ScrollView) rootView;

      id = R.id.swAdsb;
      SwitchCompat swAdsb = ViewBindings.findChildViewById(rootView, id);
      if (swAdsb == null) {
        break missingId;
      }

      id = R.id.swAdsl;
      SwitchCompat swAdsl = ViewBindings.findChildViewById(rootView, id);
      if (swAdsl == null) {
        break missingId;
      }

      id = R.id.swAirspace;
      SwitchCompat swAirspace = ViewBindings.findChildViewById(rootView, id);
      if (swAirspace == null) {
        break missingId;
      }

      id = R.id.swAirspaceMap;
      SwitchCompat swAirspaceMap = ViewBindings.findChildViewById(rootView, id);
      if (swAirspaceMap == null) {
        break missingId;
      }

      id = R.id.swAr;
      SwitchCompat swAr = ViewBindings.findChildViewById(rootView, id);
      if (swAr == null) {
        break missingId;
      }

      id = R.id.swArText;
      SwitchCompat swArText = ViewBindings.findChildViewById(rootView, id);
      if (swArText == null) {
        break missingId;
      }

      id = R.id.swDemo;
      SwitchCompat swDemo = ViewBindings.findChildViewById(rootView, id);
      if (swDemo == null) {
        break missingId;
      }

      id = R.id.swMap;
      SwitchCompat swMap = ViewBindings.findChildViewById(rootView, id);
      if (swMap == null) {
        break missingId;
      }

      id = R.id.swMapLabels;
      SwitchCompat swMapLabels = ViewBindings.findChildViewById(rootView, id);
      if (swMapLabels == null) {
        break missingId;
      }

      id = R.id.swMonitoring;
      SwitchCompat swMonitoring = ViewBindings.findChildViewById(rootView, id);
      if (swMonitoring == null) {
        break missingId;
      }

      id = R.id.swPanel;
      SwitchCompat swPanel = ViewBindings.findChildViewById(rootView, id);
      if (swPanel == null) {
        break missingId;
      }

      id = R.id.swPlans;
      SwitchCompat swPlans = ViewBindings.findChildViewById(rootView, id);
      if (swPlans == null) {
        break missingId;
      }

      id = R.id.swRid;
      SwitchCompat swRid = ViewBindings.findChildViewById(rootView, id);
      if (swRid == null) {
        break missingId;
      }

      id = R.id.swSound;
      SwitchCompat swSound = ViewBindings.findChildViewById(rootView, id);
      if (swSound == null) {
        break missingId;
      }

      id = R.id.swTestPosition;
      SwitchCompat swTestPosition = ViewBindings.findChildViewById(rootView, id);
      if (swTestPosition == null) {
        break missingId;
      }

      id = R.id.swVideoAlerts;
      SwitchCompat swVideoAlerts = ViewBindings.findChildViewById(rootView, id);
      if (swVideoAlerts == null) {
        break missingId;
      }

      // A duplicate ID is not detected. If two views in the tree share this ID, the search returns
      // whichever it reaches first, and only that one is bound.
      id = R.id.tvAirspaceDabs;
      TextView tvAirspaceDabs = ViewBindings.findChildViewById(rootView, id);
      if (tvAirspaceDabs == null) {
        break missingId;
      }

      id = R.id.tvAirspaceFooter;
      TextView tvAirspaceFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvAirspaceFooter == null) {
        break missingId;
      }

      id = R.id.tvAirspaceHelp;
      TextView tvAirspaceHelp = ViewBindings.findChildViewById(rootView, id);
      if (tvAirspaceHelp == null) {
        break missingId;
      }

      id = R.id.tvAirspaceHint;
      TextView tvAirspaceHint = ViewBindings.findChildViewById(rootView, id);
      if (tvAirspaceHint == null) {
        break missingId;
      }

      id = R.id.tvAirspaceMap;
      TextView tvAirspaceMap = ViewBindings.findChildViewById(rootView, id);
      if (tvAirspaceMap == null) {
        break missingId;
      }

      id = R.id.tvAirspaceStatus;
      TextView tvAirspaceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAirspaceStatus == null) {
        break missingId;
      }

      id = R.id.tvAirspaceZone;
      TextView tvAirspaceZone = ViewBindings.findChildViewById(rootView, id);
      if (tvAirspaceZone == null) {
        break missingId;
      }

      id = R.id.tvArTest;
      TextView tvArTest = ViewBindings.findChildViewById(rootView, id);
      if (tvArTest == null) {
        break missingId;
      }

      id = R.id.tvBuild;
      TextView tvBuild = ViewBindings.findChildViewById(rootView, id);
      if (tvBuild == null) {
        break missingId;
      }

      id = R.id.tvCalls;
      TextView tvCalls = ViewBindings.findChildViewById(rootView, id);
      if (tvCalls == null) {
        break missingId;
      }

      id = R.id.tvDabsTitle;
      TextView tvDabsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDabsTitle == null) {
        break missingId;
      }

      id = R.id.tvDemoHelp;
      TextView tvDemoHelp = ViewBindings.findChildViewById(rootView, id);
      if (tvDemoHelp == null) {
        break missingId;
      }

      id = R.id.tvLogsNote;
      TextView tvLogsNote = ViewBindings.findChildViewById(rootView, id);
      if (tvLogsNote == null) {
        break missingId;
      }

      id = R.id.tvLogsStatus;
      TextView tvLogsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLogsStatus == null) {
        break missingId;
      }

      id = R.id.tvMapTest;
      TextView tvMapTest = ViewBindings.findChildViewById(rootView, id);
      if (tvMapTest == null) {
        break missingId;
      }

      id = R.id.tvMapTestLegend;
      TextView tvMapTestLegend = ViewBindings.findChildViewById(rootView, id);
      if (tvMapTestLegend == null) {
        break missingId;
      }

      id = R.id.tvNavAirspace;
      TextView tvNavAirspace = ViewBindings.findChildViewById(rootView, id);
      if (tvNavAirspace == null) {
        break missingId;
      }

      id = R.id.tvNavLogs;
      TextView tvNavLogs = ViewBindings.findChildViewById(rootView, id);
      if (tvNavLogs == null) {
        break missingId;
      }

      id = R.id.tvNavPlans;
      TextView tvNavPlans = ViewBindings.findChildViewById(rootView, id);
      if (tvNavPlans == null) {
        break missingId;
      }

      id = R.id.tvNavSettings;
      TextView tvNavSettings = ViewBindings.findChildViewById(rootView, id);
      if (tvNavSettings == null) {
        break missingId;
      }

      id = R.id.tvPageTitle;
      TextView tvPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPageTitle == null) {
        break missingId;
      }

      id = R.id.tvPilotBadge;
      TextView tvPilotBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvPilotBadge == null) {
        break missingId;
      }

      id = R.id.tvPlanChosen;
      TextView tvPlanChosen = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanChosen == null) {
        break missingId;
      }

      id = R.id.tvPlanKml;
      TextView tvPlanKml = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanKml == null) {
        break missingId;
      }

      id = R.id.tvPlansHelp;
      TextView tvPlansHelp = ViewBindings.findChildViewById(rootView, id);
      if (tvPlansHelp == null) {
        break missingId;
      }

      id = R.id.tvPlansHint;
      TextView tvPlansHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPlansHint == null) {
        break missingId;
      }

      id = R.id.tvPlansStatus;
      TextView tvPlansStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPlansStatus == null) {
        break missingId;
      }

      id = R.id.tvPlansTitle;
      TextView tvPlansTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlansTitle == null) {
        break missingId;
      }

      id = R.id.tvSourceBadge;
      TextView tvSourceBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvSourceBadge == null) {
        break missingId;
      }

      id = R.id.tvSourceHelp;
      TextView tvSourceHelp = ViewBindings.findChildViewById(rootView, id);
      if (tvSourceHelp == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTargets;
      TextView tvTargets = ViewBindings.findChildViewById(rootView, id);
      if (tvTargets == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.tvVideoTest;
      TextView tvVideoTest = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoTest == null) {
        break missingId;
      }

      // The last lookup. Getting past it means all ninety searched views were found, which
      // together with the root cast is every value the constructor needs.
      id = R.id.tvZonesTitle;
      TextView tvZonesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvZonesTitle == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as scrollPage, which is why the two
      // fields share one object. The arguments follow the parameter order exactly. Adding a view
      // means adding it to the fields, the constructor, the lookups and this call, each in
      // matching position.
      return new ActivityMainBinding((ScrollView) rootView, btnArTestPlace, btnArTestRemove,
          btnBackToPilot, btnMapTestDraw, btnMapTestLayer, btnMapTestRemove, btnMenu, btnPilotMap,
          btnPlanKml, btnPlanNone, btnPlanRoutes, btnSave, btnTest, btnVideoTest, cardArTest,
          cardMapTest, cardVideoTest, cbShowToken, etMaxAge, etMaxTargets, etPoll, etRadius, etToken,
          listDabs, listLogs, listPlans, listZones, navAirspace, navLogs, navPlans, navSettings,
          pageAirspace, pageHome, pageLogs, pagePlans, pageSettings, rowPage, rowPlanActions,
          scrollPage, swAdsb, swAdsl, swAirspace, swAirspaceMap, swAr, swArText, swDemo, swMap,
          swMapLabels, swMonitoring, swPanel, swPlans, swRid, swSound, swTestPosition,
          swVideoAlerts, tvAirspaceDabs, tvAirspaceFooter, tvAirspaceHelp, tvAirspaceHint,
          tvAirspaceMap, tvAirspaceStatus, tvAirspaceZone, tvArTest, tvBuild, tvCalls, tvDabsTitle,
          tvDemoHelp, tvLogsNote, tvLogsStatus, tvMapTest, tvMapTestLegend, tvNavAirspace, tvNavLogs,
          tvNavPlans, tvNavSettings, tvPageTitle, tvPilotBadge, tvPlanChosen, tvPlanKml, tvPlansHelp,
          tvPlansHint, tvPlansStatus, tvPlansTitle, tvSourceBadge, tvSourceHelp, tvStatus, tvTargets,
          tvTitle, tvVersion, tvVideoTest, tvZonesTitle);
    }
    // Reached only through a break, with id holding the ID that failed. getResourceName turns it
    // into the full resource name, of the form package:id/etMaxAge, which is easier to trace back
    // to the layout than the bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown rather than returning null. Callers of bind and of both inflate methods therefore
    // never receive a binding with absent views and need no null check on the result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
