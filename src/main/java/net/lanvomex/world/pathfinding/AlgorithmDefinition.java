package net.lanvomex.world.pathfinding;

import java.util.List;

import net.lanvomex.world.Locatable;

/**
 * Package-private: a path search that also takes its configuration settings.
 */
interface AlgorithmDefinition extends AlgorithmSettings {
	/**
	 * Sucht einen Weg zwischen den beiden Punkten
	 * 
	 * @param from
	 * 			Start
	 * @param to
	 * 			Ziel
	 * @return
	 * 			Liste aller Punkte des Pfades
	 */
	public List<Locatable>findPath(Locatable from, Locatable to);
	
}
