/*
 * Common contract: match claims a literal name, and eval judges the literal against a context of
 * type A.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.validation.Literal;

public interface LiteralSemantics<A> {

    boolean match(String name);

    boolean eval(Literal lit, A arg);
}
