package net.lanvomex.script.command;

import net.lanvomex.Controller;

/**
 * Looks to one side of the robot for one kind of thing, e.g. frontIsClear. The runners give its
 * value: 1 or 0 for an obstacle or beacon on the next tile, the number of matching tiles in a row
 * for clear, white and black.
 */
public class SeeCommand extends Command {

  /** Where the robot looks, relative to its heading. */
  public static enum Direction {
    left,
    front,
    right
  };

  /** What the robot looks for. */
  public static enum Subject {
    obstacle,
    clear,
    black,
    white,
    beacon
  };

  private Direction direction;
  private Subject subject;

  public SeeCommand(int lineNumber, Direction direction, Subject subject) {
    this.lineNumber = lineNumber;
    this.direction = direction;
    this.subject = subject;
  }

  public Direction getDirection() {
    return direction;
  }

  public Subject getSubject() {
    return subject;
  }

  /**
   * The RLD and CommandInfo key, e.g. FrontIsClear; validation and sound look it up.
   */
  public String getRldKey() {
    return capitalizeFirst(direction.toString()) + "Is" + capitalizeFirst(subject.toString());
  }

  /**
   * With no Controller instance this falls back to the key.
   */
  public String toString() {
    return Controller.getInstance() == null ? getRldKey() :
      Controller.getInstance().getResourceManager().getCommandName(getRldKey()) + "()";
  }

  private String capitalizeFirst(String s) {
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

}
