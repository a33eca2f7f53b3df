/*
 * Finds a route between two cells of a grid using a best-first search in the style of A*. Each
 * cell is scored as its accumulated terrain cost plus its Manhattan distance to the goal. findPath
 * repeatedly closes the cheapest open cell and opens or re-parents its four neighbours. It stops
 * when it reaches the goal, runs out of open cells, or hits the iteration cap. All working state
 * is static, so each call overwrites the previous search. buildPath must follow a search, because
 * it walks the parent directions left in nodes to fill pathXs and pathYs.
 */
package soft.game.battle;

import java.lang.reflect.Array;
import java.util.ArrayList;

// Grid search over the battle map. Node slots: [0] open flag, [1] path cost,
// [2] estimated distance to the goal, [3] total cost, [4] direction of the parent
// (1 = above, 2 = below, 3 = left, 4 = right).
public final class PathFinder
{
  /**
   * Closed cells; isBlocked treats them as walls, so a closed cell is never opened again.
   */
  private static boolean[][] visited = null;
  /**
   * Indexed [y][x][slot], with height rows, width columns and five slots per cell.
   */
  private static int[][][] nodes = null;
  public static int startX = 0;
  public static int startY = 0;
  public static int goalX = 0;
  public static int goalY = 0;
  private static int iterations = 0;
  /**
   * Loop cap: the main loop in findPath runs at most 50 passes, and found stays false if the goal
   * was not selected by then.
   */
  private static int maxIterations = 50;
  private static int width = 32;
  private static int height = 24;
  /**
   * Raised by markOpen and lowered by markClosed; the search stops when it reaches zero.
   */
  private static int openCount = 0;
  private static int visitedCount = 0;
  private static ArrayList pathXList = new ArrayList();
  private static ArrayList pathYList = new ArrayList();
  /**
   * Filled by buildPath from the goal back to the start, both ends included.
   */
  public static Integer[] pathXs = null;
  public static Integer[] pathYs = null;
  public static int pathLength = 0;
  public static boolean found = false;

  // Follows the parent directions from (x, y) back to the start position.
  public static void buildPath(int x, int y)
  {
    // Results are cleared first, so an early exit from the walk leaves them null with length 0.
    pathXs = null;
    pathYs = null;
    pathLength = 0;
    pathXList.clear();
    pathYList.clear();
    // The goal is always the first entry, whatever x and y were passed in. Example: start (0,0)
    // and goal (2,0), with both (2,0) and (1,0) holding direction 3. Calling buildPath(2,0) yields
    // x = [2,1,0] and y = [0,0,0], so pathLength is 3.
    pathXList.add(Integer.valueOf(goalX));
    pathYList.add(Integer.valueOf(goalY));
    while (true)
    {
      if ((x == startX) && (y == startY))
      {
        pathLength = pathXList.size();
        pathXs = (Integer[])pathXList.toArray(new Integer[pathLength]);
        pathYs = (Integer[])pathYList.toArray(new Integer[pathLength]);
        break;
      }
      // Each step appends the parent cell named by slot 4, then moves onto it.
      switch (nodes[y][x][4])
      {
      case 1:
        pathXList.add(Integer.valueOf(x));
        pathYList.add(Integer.valueOf(y - 1));
        y--;
        continue;
      case 2:
        pathXList.add(Integer.valueOf(x));
        pathYList.add(Integer.valueOf(y + 1));
        y++;
        continue;
      case 3:
        pathXList.add(Integer.valueOf(x - 1));
        pathYList.add(Integer.valueOf(y));
        x--;
        continue;
      case 4:
        pathXList.add(Integer.valueOf(x + 1));
        pathYList.add(Integer.valueOf(y));
        x++;
        continue;
      // A cell with no parent direction ends the walk without filling pathXs or pathYs.
      default:
        break;
      }
      break;
    }
    found = true;
  }

  private static void setDirection(int x, int y, int direction)
  {
    nodes[y][x][4] = direction;
  }

  public static void findPath(int x, int y, int targetX, int targetY)
  {
    found = false;
    startX = x;
    startY = y;
    goalX = targetX;
    goalY = targetY;
    iterations = 0;
    visited = null;
    nodes = null;
    // Fresh zero-filled arrays each call, so nothing carries over from an earlier search.
    visited = (boolean[][])Array.newInstance(Boolean.TYPE, new int[] { height, width });
    nodes = (int[][][])Array.newInstance(Integer.TYPE, new int[] { height, width, 5 });
    visitedCount = 0;
    openCount = 0;
    for (int row = 0; row < height; row++)
      for (int col = 0; col < width; col++)
      {
        nodes[row][col][0] = 0;
        // The initial cost is the cell's own terrain value; the start keeps this, and other cells
        // are rescored by updateCost when opened.
        nodes[row][col][1] = BattleEngine.terrain[row][col];
        nodes[row][col][2] = (Math.abs(row - targetY) + Math.abs(col - targetX));
        nodes[row][col][3] = (nodes[row][col][1] + nodes[row][col][2]);
        nodes[row][col][4] = 0;
      }
    // The start is opened so that its later markClosed brings openCount back to the neighbours'
    // count.
    markOpen(x, y);
    // Bounds are checked inside isBlocked before any array read, so edge cells get fewer
    // neighbours.
    if (!isBlocked(1 + x, y))
    {
      markOpen(1 + x, y);
      // Direction 3 on the cell to the right means its parent lies to its left, which is the
      // start.
      setDirection(1 + x, y, 3);
      updateCost(1 + x, y, targetX, targetY);
    }
    if (!isBlocked(x - 1, y))
    {
      markOpen(x - 1, y);
      setDirection(x - 1, y, 4);
      updateCost(x - 1, y, targetX, targetY);
    }
    if (!isBlocked(x, y + 1))
    {
      markOpen(x, 1 + y);
      setDirection(x, y + 1, 1);
      updateCost(x, y + 1, targetX, targetY);
    }
    if (!isBlocked(x, y - 1))
    {
      markOpen(x, y - 1);
      setDirection(x, y - 1, 2);
      updateCost(x, y - 1, targetX, targetY);
    }
    // The start is closed and marked visited so that no neighbour can reopen it.
    markClosed(x, y);
    markVisited(x, y);
    // continue from the open node with the lowest total cost
    int lowestCost = 255;
    for (int row = 0; row < height; row++)
      for (int col = 0; col < width; col++)
        if ((nodes[row][col][0] == 1) && (lowestCost > nodes[row][col][3]))
        {
          lowestCost = nodes[row][col][3];
          y = row;
          x = col;
        }
    // Pre-increment runs passes 1 through 50. The goal test sits at the top of each pass, so a
    // goal picked at the end of pass 50 is not detected.
    while (++iterations <= maxIterations)
    {
      // The goal counts as reached only once it is selected as the current cell, not when it is
      // first opened.
      if ((x == targetX) && (y == targetY))
      {
        found = true;
        break;
      }
      if (openCount == 0)
      {
        found = false;
        break;
      }
      markClosed(x, y);
      markVisited(x, y);
      if (!isBlocked(1 + x, y))
      {
        // Slot 0 is 0 both for cells never opened and for closed ones. Closed cells are already
        // excluded by the visited check in isBlocked, so 0 here means unseen.
        if (nodes[y][1 + x][0] == 0)
        {
          markOpen(1 + x, y);
          setDirection(1 + x, y, 3);
          updateCost(1 + x, y, targetX, targetY);
        }
        else if ((nodes[y][1 + x][0] == 1) && (nodes[y][x][1] + BattleEngine.terrain[y][1 + x] < nodes[y][1 + x][1]))
        {
          setDirection(1 + x, y, 3);
          updateCost(1 + x, y, targetX, targetY);
        }
      }
      if (!isBlocked(x - 1, y))
      {
        if (nodes[y][x - 1][0] == 0)
        {
          markOpen(x - 1, y);
          setDirection(x - 1, y, 4);
          updateCost(x - 1, y, targetX, targetY);
        }
        else if ((nodes[y][x - 1][0] == 1) && (nodes[y][x][1] + BattleEngine.terrain[y][x - 1] < nodes[y][x - 1][1]))
        {
          setDirection(x - 1, y, 4);
          updateCost(x - 1, y, targetX, targetY);
        }
      }
      if (!isBlocked(x, y + 1))
      {
        if (nodes[y + 1][x][0] == 0)
        {
          markOpen(x, y + 1);
          setDirection(x, y + 1, 1);
          updateCost(x, y + 1, targetX, targetY);
        }
        else if ((nodes[y + 1][x][0] == 1) && (nodes[y][x][1] + BattleEngine.terrain[y + 1][x] < nodes[y + 1][x][1]))
        {
          setDirection(x, y + 1, 1);
          updateCost(x, y + 1, targetX, targetY);
        }
      }
      if (!isBlocked(x, y - 1))
      {
        if (nodes[y - 1][x][0] == 0)
        {
          markOpen(x, y - 1);
          setDirection(x, y - 1, 2);
          updateCost(x, y - 1, targetX, targetY);
        }
        else if ((nodes[y - 1][x][0] == 1) && (nodes[y][x][1] + BattleEngine.terrain[y - 1][x] < nodes[y - 1][x][1]))
        {
          setDirection(x, y - 1, 2);
          updateCost(x, y - 1, targetX, targetY);
        }
      }
      // Same selection rule as before the loop, so the next pass continues from the cheapest open
      // cell.
      int nextCost = 255;
      for (int row = 0; row < height; row++)
        for (int col = 0; col < width; col++)
          if ((nodes[row][col][0] == 1) && (nextCost > nodes[row][col][3]))
          {
            nextCost = nodes[row][col][3];
            y = row;
            x = col;
          }
    }
  }

  private static void markVisited(int x, int y)
  {
    visited[y][x] = true;
    visitedCount++;
  }

  /**
   * The path cost is the parent's path cost plus this cell's terrain, with the parent read from
   * slot 4. Example: parent cost 3, terrain 1 and goal distance 5 give node[1] = 4 and node[3] =
   * 9.
   */
  private static void updateCost(int x, int y, int targetX, int targetY)
  {
    int[] node = nodes[y][x];
    int cost;
    switch (nodes[y][x][4])
    {
    case 1:
      cost = nodes[y - 1][x][1] + BattleEngine.terrain[y][x];
      break;
    case 2:
      cost = nodes[y + 1][x][1] + BattleEngine.terrain[y][x];
      break;
    case 3:
      cost = nodes[y][x - 1][1] + BattleEngine.terrain[y][x];
      break;
    case 4:
      cost = nodes[y][x + 1][1] + BattleEngine.terrain[y][x];
      break;
    // With no parent direction, only the cell's own terrain counts.
    default:
      cost = BattleEngine.terrain[y][x];
      break;
    }
    node[1] = cost;
    nodes[y][x][2] = (Math.abs(x - targetX) + Math.abs(y - targetY));
    nodes[y][x][3] = nodes[y][x][1] + nodes[y][x][2];
  }

  private static void markOpen(int x, int y)
  {
    // Callers open a cell only when slot 0 is 0, so openCount is not counted twice for one cell.
    nodes[y][x][0] = 1;
    openCount = (1 + openCount);
  }

  private static void markClosed(int x, int y)
  {
    nodes[y][x][0] = 0;
    openCount = -1 + openCount;
  }

  // Outside the map, already visited, impassable terrain or held by another unit.
  private static boolean isBlocked(int x, int y)
  {
    // Bounds are tested first so that the array reads below stay in range.
    if ((x < 0) || (x >= width))
      return true;
    if ((y < 0) || (y >= height))
      return true;
    if (visited[y][x])
      return true;
    // A terrain value of 2 is impassable.
    if (BattleEngine.terrain[y][x] == 2)
      return true;
    // Occupancy counts only when GameData.battleMode is false, and the current unit's own cell
    // never blocks.
    return (!GameData.battleMode) && (BattleEngine.occupancy[y][x] > 0) && (BattleEngine.occupancy[y][x] != BattleEngine.currentUnit);
  }
}
