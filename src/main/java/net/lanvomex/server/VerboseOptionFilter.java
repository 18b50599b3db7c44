/*
 * Logback filter for the verbose option: when Server.verbose is set it passes events at DEBUG or
 * above, otherwise only WARN and above, and denies all others.
 */
package net.lanvomex.server;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public class VerboseOptionFilter extends Filter<ILoggingEvent> {

    @Override
    public FilterReply decide(ILoggingEvent event) {
        return event.getLevel().isGreaterOrEqual(Server.verbose ? Level.DEBUG : Level.WARN) ?
                FilterReply.NEUTRAL : FilterReply.DENY;
    }
}
