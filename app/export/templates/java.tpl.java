// ${INFO} = Java class: the script as Java code that calls the robot's commands.
// ${VAR_USER_INPUT} = TARGET_NAME = RobotScript | Class name | text
// ${MAIN} = public void execute()
// ${PROC_DEF} = private int
// ${POST_PROCESS} = SHOW_GENERATED_SOURCE

/**
 * Generated from a LanvoMex script. The robot commands are left abstract:
 * a subclass connects them to a real or simulated robot.
 */
public abstract class ${TARGET_NAME} {

    protected abstract int forward(int n);
    protected abstract int backward(int n);
    protected abstract int left(int n);
    protected abstract int right(int n);
    protected abstract int north(int n);
    protected abstract int south(int n);
    protected abstract int east(int n);
    protected abstract int west(int n);
    protected abstract int paintWhite();
    protected abstract int paintBlack();
    protected abstract int stopPainting();
    protected abstract int gripperGet();
    protected abstract int gripperPut();
    protected abstract int gripperEat();
    protected abstract int flipCoin();
    protected abstract int show(int n);
    protected abstract int leftIsObstacle();
    protected abstract int frontIsObstacle();
    protected abstract int rightIsObstacle();
    protected abstract int leftIsClear();
    protected abstract int frontIsClear();
    protected abstract int rightIsClear();
    protected abstract int leftIsWhite();
    protected abstract int frontIsWhite();
    protected abstract int rightIsWhite();
    protected abstract int leftIsBlack();
    protected abstract int frontIsBlack();
    protected abstract int rightIsBlack();
    protected abstract int leftIsBeacon();
    protected abstract int frontIsBeacon();
    protected abstract int rightIsBeacon();

    private static boolean asBoolean(int x) { return x != 0; }
    private static int asInt(boolean b) { return b ? 1 : 0; }

    // ${GENERATED_CODE}
}
