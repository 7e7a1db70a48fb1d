/*
 * Holds a two-dimensional box as its minimum and maximum x and y.
 */
package prirafen;

class Bounds {
  float minX;
  float minY;
  float maxX;
  float maxY;
}
