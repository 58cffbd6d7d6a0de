/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: a page of the host (or of the plug-in) to navigate to.
 */
package dji.open.pilot.base.ui;

public class NavigateAction {
    public enum Value { SELF_DEFINE, PILOT_DEFAULT, PILOT_MAP, PILOT_WAYPOINT_MISSION_LIST }

    private final Value value;
    private final String target;

    public NavigateAction(Value value, String target) {
        this.value = value;
        this.target = target;
    }

    public Value getValue() { return value; }

    public String getTarget() { return target; }

    @Override
    public String toString() { return value + " " + target; }
}
