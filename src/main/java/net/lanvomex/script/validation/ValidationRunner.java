/*
 * Decides whether a CNF condition holds in one of three contexts: a World, a compiled Program or a
 * CountingProfiler with usage counts. Each context method builds a fresh array of the semantics
 * for its kind and hands it to the generic validate. For each literal, validate finds the first
 * semantics whose match accepts the literal's name and asks it to evaluate the literal against the
 * context. The CNF holds when every clause has at least one true literal, and a null or empty CNF
 * also holds.
 */
package net.lanvomex.script.validation;

import java.util.HashMap;

import net.lanvomex.script.compile.Program;
import net.lanvomex.script.hook.CountingProfiler;
import net.lanvomex.script.validation.semantics.BeaconSemantics;
import net.lanvomex.script.validation.semantics.BlackSemantics;
import net.lanvomex.script.validation.semantics.CommandSemantics;
import net.lanvomex.script.validation.semantics.DefinesVariableSemantics;
import net.lanvomex.script.validation.semantics.HeapVariableEqualsSemantics;
import net.lanvomex.script.validation.semantics.LiteralSemantics;
import net.lanvomex.script.validation.semantics.MaxBasicCommandsSemantics;
import net.lanvomex.script.validation.semantics.MaxCallsSemantics;
import net.lanvomex.script.validation.semantics.MaxCharactersSemantics;
import net.lanvomex.script.validation.semantics.MaxProcedureCallsSemantics;
import net.lanvomex.script.validation.semantics.MaxTotalCharactersSemantics;
import net.lanvomex.script.validation.semantics.MaxUsageSemantics;
import net.lanvomex.script.validation.semantics.MinUsageSemantics;
import net.lanvomex.script.validation.semantics.ProceduresSemantics;
import net.lanvomex.script.validation.semantics.ProgramLiteralSemantics;
import net.lanvomex.script.validation.semantics.RobotExploredSemantics;
import net.lanvomex.script.validation.semantics.RobotHasBeaconSemantics;
import net.lanvomex.script.validation.semantics.RobotHasBumpedSemantics;
import net.lanvomex.script.validation.semantics.RobotOrientationSemantics;
import net.lanvomex.script.validation.semantics.RobotSemantics;
import net.lanvomex.script.validation.semantics.UsageLiteralSemantics;
import net.lanvomex.script.validation.semantics.WhiteSemantics;
import net.lanvomex.script.validation.semantics.WorldLiteralSemantics;
import net.lanvomex.world.World;

public class ValidationRunner {

    public boolean validateWorldLiterals(Literal[][] cnf, World world) {
        // Order matters: validate lets the first semantics whose match accepts a name decide that
        // literal, so a later one with an overlapping name is never asked.
        WorldLiteralSemantics[] worldLiteralSemanticses = new WorldLiteralSemantics[]{
            new RobotSemantics(), new BeaconSemantics(), new WhiteSemantics(), new BlackSemantics(), new RobotHasBeaconSemantics(), new RobotHasBumpedSemantics(), new RobotOrientationSemantics()
        };

        return validate(worldLiteralSemanticses, cnf, world);
    }

    public boolean validateProgramLiterals(Literal[][] cnf, Program program) {
        ProgramLiteralSemantics[] programLiteralSemantics = new ProgramLiteralSemantics[]{
            new MaxBasicCommandsSemantics(), new MaxProcedureCallsSemantics(), new MaxCallsSemantics(), new MaxTotalCharactersSemantics(), new MaxCharactersSemantics(), new ProceduresSemantics(), new CommandSemantics(), new DefinesVariableSemantics(), new HeapVariableEqualsSemantics()
        };
        return validate(programLiteralSemantics, cnf, program);
    }

    public boolean validateUsageLiterals(Literal[][] cnf, CountingProfiler profiler) {
        UsageLiteralSemantics[] usageLiteralSemantics = new UsageLiteralSemantics[]{
            new MinUsageSemantics(), new MaxUsageSemantics(), new RobotExploredSemantics()
        };
        return validate(usageLiteralSemantics, cnf, profiler);
    }

    public static <A> boolean validate(LiteralSemantics<A>[] semantics, Literal[][] cnf, A context) {
        if (cnf == null || cnf.length == 0) {
            return true;
        }
        boolean cnfEval = true;
        // Results are cached per call by Literal, so a literal repeated in several clauses is
        // evaluated only once.
        HashMap<Literal, Boolean> cache = new HashMap<>();
        for (Literal[] disjunction : cnf) {
            boolean disjunctionEval = false;
            //For each literal in the disjunction either check if the cache contains the result
            //or evaluate it with its match function and then run the eval method of the given LiteralSemantics.
            DISJUNCTION:
            for (Literal lit : disjunction) {
                String object = lit.getObject();
                Boolean cachedBoolean = cache.get(lit);
                // If no semantics matches the name, nothing is cached and the literal counts as
                // false, so a literal meant for another context fails here.
                if (cachedBoolean == null) {
                    for (LiteralSemantics<A> sem : semantics) {
                        if (sem.match(object)) {
                            if (sem.eval(lit, context)) {
                                disjunctionEval = true;
                                cache.put(lit, true);
                                // The labeled break ends the whole literal loop; a plain break
                                // would leave only the semantics loop and go on checking the
                                // clause's other literals.
                                break DISJUNCTION;
                            } else {
                                cache.put(lit, false);
                                // A false literal only ends the semantics search; the next literal
                                // of the clause is then tried.
                                break;
                            }
                        }
                    }
                } else if (cachedBoolean) {
                    disjunctionEval = true;
                    // This break already sits in the literal loop, so it ends the clause just as
                    // the labeled break does.
                    break;
                }
            }
            // One false clause makes the CNF false and stops the scan; for example, [[A], [B, C]]
            // with A true and B and C false stops at the second clause and returns false.
            if (!disjunctionEval) {
                cnfEval = false;
                break;
            }
        }
        return cnfEval;
    }

}
