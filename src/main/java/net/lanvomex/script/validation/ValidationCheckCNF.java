/*
 * Holds the compiled CNF conditions of one validation check, one per stage: the program before a
 * run, the world during a run, and the program, world and usage profile after a run. Instances
 * come either from arrays that are already built or from the string fields of a ValidationCheck,
 * each compiled with ValidationCompiler.toCNFArray. A stage left null evaluates to true when
 * passed to ValidationRunner.validate.
 */
package net.lanvomex.script.validation;

import java.util.Arrays;

import net.lanvomex.server.ValidationCheck;

public class ValidationCheckCNF {

    protected Literal[][] preRunProgramExpression;
    protected Literal[][] runWorldExpression;
    protected Literal[][] postRunProgramExpression;
    protected Literal[][] postRunWorldExpression;
    protected Literal[][] postRunUsageExpression;

    public ValidationCheckCNF() {
    }

    /**
     * Stores the given arrays as they are, without copying them; any of them may be null.
     */
    public ValidationCheckCNF(Literal[][] preRunProgramExpression, Literal[][] runWorldExpression, Literal[][] postRunProgramExpression, Literal[][] postRunWorldExpression, Literal[][] postRunUsageExpression) {
        this.preRunProgramExpression = preRunProgramExpression;
        this.runWorldExpression = runWorldExpression;
        this.postRunProgramExpression = postRunProgramExpression;
        this.postRunWorldExpression = postRunWorldExpression;
        this.postRunUsageExpression = postRunUsageExpression;
    }

    /**
     * A null csv leaves all five fields null. Each blank string also becomes null; an unparsable
     * one throws.
     */
    public ValidationCheckCNF(ValidationCheck csv) {
        if (csv != null) {
            this.preRunProgramExpression = ValidationCompiler.toCNFArray(csv.preRunProgram);
            this.runWorldExpression = ValidationCompiler.toCNFArray(csv.runWorld);
            this.postRunProgramExpression = ValidationCompiler.toCNFArray(csv.postRunProgram);
            this.postRunWorldExpression = ValidationCompiler.toCNFArray(csv.postRunWorld);
            this.postRunUsageExpression = ValidationCompiler.toCNFArray(csv.postRunUsage);
        }
    }

    /**
     * The getters hand out the stored arrays themselves, so a caller that edits one changes this
     * check.
     */
    public Literal[][] getPreRunProgramExpression() {
        return preRunProgramExpression;
    }

    public Literal[][] getRunWorldExpression() {
        return runWorldExpression;
    }

    public Literal[][] getPostRunProgramExpression() {
        return postRunProgramExpression;
    }

    public Literal[][] getPostRunWorldExpression() {
        return postRunWorldExpression;
    }

    public Literal[][] getPostRunUsageExpression() {
        return postRunUsageExpression;
    }

    @Override
    public String toString() {
        // Arrays.deepToString prints null for a stage that is not set and one bracketed list per
        // clause.
        return "ValidationCheckCNF{" + "\n  preRunProgram=" + Arrays.deepToString(preRunProgramExpression) + "\n, runWorld=" + Arrays.deepToString(runWorldExpression) + "\n, postRunProgram=" + Arrays.deepToString(postRunProgramExpression) + "\n, postRunWorld=" + Arrays.deepToString(postRunWorldExpression) + "\n, postRunUsage=" + Arrays.deepToString(postRunUsageExpression) + "\n}";
    }

}
