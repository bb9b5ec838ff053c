/**
 * The frame's face list. Each face is a quad of two triangles (sides) in view space, with vertex
 * normals and texture coordinates in -1..1.
 */
public class SpanBuffer
{
  /** Vertices nearer than this are behind the eye for drawing. */
  static double nearZ = 16.0;
  /** How far the deformer moves a vertex. */
  static double deformScale = 8.0;

  int count;
  BezierCurve[] owners;
  int[][] flags;
  Vec3[][][] screenVertices;
  Vec3[][][] vertexNormals;
  Vec3[][][] texCoords;
  boolean[][] visible;
  Environment environment;

  public SpanBuffer(int capacity, Pool positions, Pool tangents, SplineCurve curves)
  {
    owners = new BezierCurve[capacity];
    flags = new int[capacity][1];
    screenVertices = new Vec3[capacity][2][3];
    vertexNormals = new Vec3[capacity][2][3];
    texCoords = new Vec3[capacity][2][3];
    visible = new boolean[capacity][2];

    for (int f = 0; f < capacity; f++)
    {
      for (int side = 0; side < 2; side++)
      {
        for (int vtx = 0; vtx < 3; vtx++)
        {
          screenVertices[f][side][vtx] = new Vec3();
          vertexNormals[f][side][vtx] = new Vec3();
          texCoords[f][side][vtx] = new Vec3();
        }
      }
    }
  }

  public void bind(Environment environment)
  {
    this.environment = environment;
  }

  /**
   * Adds the quad 0-1-2-3 as the triangles 0-1-2 and 0-2-3. Each vertex gives a position, a
   * normal and texture coordinates.
   */
  void addQuad(BezierCurve owner, Vec3[] quad, Vec3[] normals, Vec3[] uvs)
  {
    int[][] order = {{0, 1, 2}, {0, 2, 3}};

    owners[count] = owner;
    flags[count][0] = 0;
    for (int side = 0; side < 2; side++)
    {
      for (int vtx = 0; vtx < 3; vtx++)
      {
        screenVertices[count][side][vtx].set(quad[order[side][vtx]]);
        vertexNormals[count][side][vtx].set(normals[order[side][vtx]]);
        texCoords[count][side][vtx].set(uvs[order[side][vtx]]);
      }
    }
    count++;
  }

  // moves each vertex by the deformer's point at the vertex's depth
  public void deform(int f, int pass, BezierCurve section)
  {
    for (int side = 0; side < 2; side++)
    {
      for (int vtx = 0; vtx < 3; vtx++)
      {
        Vec3 v = screenVertices[f][side][vtx];
        v.addScaled(section.deformer.pointAt(v.z / 512.0), deformScale);
      }
    }
  }

  // projects the vertices; a triangle is visible when all its vertices lie in front of the eye
  public void project(int f, int pass)
  {
    for (int side = 0; side < 2; side++)
    {
      visible[f][side] = true;
      for (int vtx = 0; vtx < 3; vtx++)
      {
        Vec3 v = screenVertices[f][side][vtx];
        v.project(pass, environment.camera);
        if (v.z < nearZ)
        {
          visible[f][side] = false;
        }
      }
    }
  }
}
