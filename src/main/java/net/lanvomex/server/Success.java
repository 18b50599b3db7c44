/*
 * Holds one challenge's success definition as Gson parses it from success.json: a validation check
 * and an array of hint rules. Gson skips the two transient fields. Server's validation cache
 * loader fills them afterwards, compiling the check into a ValidationCheckCNF and the rules into a
 * RuleLookup. process then reads only those derived forms.
 */
package net.lanvomex.server;

import java.util.Arrays;

import net.lanvomex.script.validation.RuleLookup;
import net.lanvomex.script.validation.ValidationCheckCNF;

public class Success {

    protected ValidationCheck validationCheck;
    protected Rule[] hintRules;

    public transient ValidationCheckCNF validationCNF;
    public transient RuleLookup<Rule> hintLookUpCNF;


    public Success() {
    }

    public Success(ValidationCheck validationCheck, Rule[] hintRules) {
        this.validationCheck = validationCheck;
        this.hintRules = hintRules;
    }

    public ValidationCheck getValidationCheck() {
        return validationCheck;
    }

    public void setValidationCheck(ValidationCheck validationCheck) {
        this.validationCheck = validationCheck;
    }

    public Rule[] getHintRules() {
        return hintRules;
    }

    public void setHintRules(Rule[] hintRules) {
        this.hintRules = hintRules;
    }

    /**
     * Compares only the persisted fields, with hint rules compared element by element; the derived
     * transient fields are ignored, and hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Success)) return false;

        Success success = (Success) o;

        if (!Arrays.equals(hintRules, success.hintRules)) return false;
        if (validationCheck != null ? !validationCheck.equals(success.validationCheck) : success.validationCheck != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = validationCheck != null ? validationCheck.hashCode() : 0;
        result = 31 * result + (hintRules != null ? Arrays.hashCode(hintRules) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Success{" +
                "validationCheck=" + validationCheck +
                ", hintRules=" + Arrays.toString(hintRules) +
                '}';
    }
}
