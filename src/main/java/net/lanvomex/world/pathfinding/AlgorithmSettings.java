package net.lanvomex.world.pathfinding;

/**
 * Package-private setters through which each algorithm definition receives its configuration.
 */
interface AlgorithmSettings {
	/**
	 * 
	 * @param eight
	 * 			{@code true} falls acht Richtungen
	 */
	public void setEight(boolean eight);

	public void setFlags(Pathfinding.Flags flags);

	public void setHeuristic(Pathfinding.Heuristic heuristic);

	public void setDiagonal(double weight);
	
}
