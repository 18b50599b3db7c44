package net.lanvomex.server;

/**
 * A hint rule of success.json: when the premise (a check in the same language as the
 * validation checks) holds after a run, the hint text is given to the learner. Gson reads it
 * from the file and sends it back as the hint of an ExecResult.
 */
public class Rule {
    protected String premise;
    protected String hint;

    public Rule() {
    }

    public String getPremise() {
        return premise;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Rule)) return false;
        Rule rule = (Rule) o;
        if (premise != null ? !premise.equals(rule.premise) : rule.premise != null) return false;
        return hint != null ? hint.equals(rule.hint) : rule.hint == null;
    }

    @Override
    public int hashCode() {
        int result = premise != null ? premise.hashCode() : 0;
        result = 31 * result + (hint != null ? hint.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Rule{" +
                "premise='" + premise + '\'' +
                ", hint='" + hint + '\'' +
                '}';
    }
}
