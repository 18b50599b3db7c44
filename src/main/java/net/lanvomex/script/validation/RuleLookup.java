/*
 * Maps conditions to values. Each added premise is compiled to a CNF array and paired with a
 * value. A lookup scans in insertion order from a start offset and returns the value of the first
 * premise that holds for the given program, world or usage profile. The combined get tries one
 * premise against program, world and usage semantics in turn and accepts it if any one check
 * passes; the other overloads use only one kind. Earlier rules therefore win, and a caller can
 * pass the index after a match as the offset to continue the scan.
 */
package net.lanvomex.script.validation;

import java.util.ArrayList;

import net.lanvomex.script.compile.Program;
import net.lanvomex.script.hook.CountingProfiler;
import net.lanvomex.server.Rule;
import net.lanvomex.world.World;

public class RuleLookup<V> {

    /**
     * Parallel lists: add appends to both or to neither, so the value at index i always belongs to
     * the premise at index i.
     */
    protected ArrayList<Literal[][]> cnfPremises = new ArrayList<>();
    protected ArrayList<V> implications = new ArrayList<>();

    /**
     * A null array gives null, not an empty lookup. A rule whose premise is blank is dropped, so
     * later rules move to lower indices; a premise that fails to parse throws.
     */
    public static RuleLookup<Rule> createFromHintRules(Rule[] hintRules) {
        if (hintRules == null) {
            return null;
        }
        RuleLookup<Rule> ruleLookup = new RuleLookup<>();
        for (Rule rule : hintRules) {
            ruleLookup.add(rule.getPremise(), rule);
        }
        return ruleLookup;
    }

    public void add(String premise, V impliedValue) {
        add(ValidationCompiler.toCNFArray(premise), impliedValue);
    }

    /**
     * A null premise, which toCNFArray returns for blank text, is skipped along with its value, so
     * the two lists stay the same length.
     */
    public void add(Literal[][] cnfPremise, V impliedValue) {
        if (cnfPremise != null) {
            cnfPremises.add(cnfPremise);
            implications.add(impliedValue);
        }
    }

    /**
     * An offset outside 0 to size-1, including any offset on an empty lookup, gives null before
     * any check runs.
     */
    public V get(Program program, World world, CountingProfiler usage, int offset) {
        if (offset < 0 || offset >= cnfPremises.size()) {
            return null;
        }
        ValidationRunner validator = new ValidationRunner();
        for (int i = offset; i < cnfPremises.size(); i++) {
            Literal[][] cnfPremise = cnfPremises.get(i);
            // a script that did not compile has no program; its premises are skipped
            if (program != null && validator.validateProgramLiterals(cnfPremise, program)) {
                return implications.get(i);
            }
            if (validator.validateWorldLiterals(cnfPremise, world)) {
                return implications.get(i);
            }
            if (validator.validateUsageLiterals(cnfPremise, usage)) {
                return implications.get(i);
            }
        }
        return null;
    }

    public V get(World w) {
        return get(w, 0);
    }

    /**
     * A null world or an out-of-range offset gives null; otherwise the first index from offset
     * whose premise passes the world semantics wins.
     */
    public V get(World w, int offset) {
        if (w == null) {
            return null;
        }
        if (offset < 0 || offset >= cnfPremises.size()) {
            return null;
        }
        ValidationRunner validator = new ValidationRunner();
        for (int i = offset; i < cnfPremises.size(); i++) {
            Literal[][] cnfPremise = cnfPremises.get(i);
            if (validator.validateWorldLiterals(cnfPremise, w)) {
                return implications.get(i);
            }
        }
        return null;
    }

    public V get(Program program) {
        return get(program, 0);
    }

    public V get(Program program, int offset) {
        if (program == null) {
            return null;
        }
        if (offset < 0 || offset >= cnfPremises.size()) {
            return null;
        }
        ValidationRunner validator = new ValidationRunner();
        for (int i = offset; i < cnfPremises.size(); i++) {
            Literal[][] cnfPremise = cnfPremises.get(i);
            if (validator.validateProgramLiterals(cnfPremise, program)) {
                return implications.get(i);
            }
        }
        return null;
    }

    public V get(CountingProfiler usage) {
        return get(usage, 0);
    }

    public V get(CountingProfiler usage, int offset) {
        if (usage == null) {
            return null;
        }
        if (offset < 0 || offset >= cnfPremises.size()) {
            return null;
        }
        ValidationRunner validator = new ValidationRunner();
        for (int i = offset; i < cnfPremises.size(); i++) {
            Literal[][] cnfPremise = cnfPremises.get(i);
            if (validator.validateUsageLiterals(cnfPremise, usage)) {
                return implications.get(i);
            }
        }
        return null;
    }
}
