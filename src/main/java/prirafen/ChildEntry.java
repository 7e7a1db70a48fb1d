package prirafen;

// One vertex as the rasteriser and the clippers see it: camera space, screen space,
// texture coordinates, shade and clip code.
class ChildEntry {
  /**
   * Fields start at zero; nothing here keeps them consistent.
   */
  float camX;
  float camY;
  float camZ;
  float screenX;
  float screenY;
  float invZ;
  float texU;
  float texV;
  float scaledU;
  float scaledV;
  float shade;
  int fixedX;
  int fixedY;
  int outCode;
}
