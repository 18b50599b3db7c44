/*
 * Runs one script through LanvoMex.execute on the demo map and records the robot's position,
 * orientation and beacon as one string. It then compiles the same script, converts it with toRIL
 * and runs the RIL text with RILRunner on the restored world. Both runs must end in the same
 * state, so the RIL has to keep the procedure, the repeat, the if/else and end.
 */
package net.lanvomex.script.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import net.lanvomex.LanvoMex;
import net.lanvomex.TestSupport;
import net.lanvomex.script.compile.RoboCompiler5;
import net.lanvomex.script.transform.LanvoMexIntermediateLanguage;
import net.lanvomex.world.Robot;
import net.lanvomex.world.World;

/**
 * The RIL that toRIL writes, run by RILRunner, moves the robot as the script does in
 * RoboScriptRunner.
 */
public class RILRunnerTest {

    /**
     * end stops the script before its last line, so the final forward(1) must not run in either
     * runner.
     */
    private static final String SCRIPT =
            "procedure go(n) {\n"
            + "    repeat(n) {\n"
            + "        if (frontIsBeacon) {\n"
            + "            gripperGet\n"
            + "        } else {\n"
            + "            forward(1)\n"
            + "        }\n"
            + "    }\n"
            + "}\n"
            + "right\n"
            + "go(5)\n"
            + "left\n"
            + "end\n"
            + "forward(1)\n";

    @Test
    public void rilMovesLikeTheScript() throws Exception {
        World world = TestSupport.controller().getWorld();
        HashMap<String, String> options = new HashMap<>();
        options.put("map", "maps/demo/demo.map");
        options.put("language", "en");
        assertTrue(LanvoMex.execute(SCRIPT, options).isSuccess());
        Robot robot = world.getRobot();
        // State is joined as x, y, orientation and beacon, so one string comparison covers all
        // four.
        String afterScript = robot.getX() + "," + robot.getY() + "," + robot.getOrientation() + "," + robot.hasBeacon();
        assertEquals("6,2,0,true", afterScript);

        String ril = new LanvoMexIntermediateLanguage().toRIL(new RoboCompiler5(SCRIPT, true).compile());
        // The world is restored and the robot turned north before the RIL runs, with no options or
        // listeners.
        world.restore();
        robot.setOrientation("n");
        new RILRunner().execute(ril, null, null);
        assertEquals(afterScript, robot.getX() + "," + robot.getY() + "," + robot.getOrientation() + "," + robot.hasBeacon());
    }
}
