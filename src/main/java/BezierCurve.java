import java.util.Arrays;

/**
 * A section of the scene. The first curve made on an Environment is its root: it holds the view
 * (start is the eye, the axes are the view-space images of the world axes) and every later curve
 * as a child. A child owns segments of the environment's SplineCurve and faces made of them.
 */
public class BezierCurve
{
  Environment environment;
  Vec3 start, end;

  // indices of the points and tangents added to the pools
  int[] xs = new int[4], ys = new int[4];
  int pointCount, tangentCount;

  int[] segments = new int[16];
  int segmentCount;

  // per face: edge i is segment faceSegs[f][i], entered at its end faceEnds[f][i]
  int[][] faceSegs = new int[4][];
  int[][] faceEnds = new int[4][];
  Vec3[][] faceOffsets = new Vec3[4][];
  int[] faceLevels = new int[4];
  int faceCount;

  BezierCurve[] children = new BezierCurve[4];
  int childCount;

  Vec3 axisX = new Vec3(), axisY = new Vec3(), axisZ = new Vec3();
  Vec3 center = new Vec3();
  int visibility;
  int detail;

  PixelBuffer texture;
  boolean envMapped;
  Cylinder deformer;

  public BezierCurve(Environment environment, int degree, Vec3 start, Vec3 end)
  {
    this.environment = environment;
    this.start = start;
    this.end = end;

    if (environment.root == null)
    {
      environment.root = this;
    }
    else
    {
      BezierCurve root = environment.root;
      if (root.childCount == root.children.length)
      {
        root.children = Arrays.copyOf(root.children, 2 * root.childCount);
      }
      root.children[root.childCount++] = this;
    }
  }

  public void addPoint(Vec3 p)
  {
    if (pointCount == xs.length)
    {
      xs = Arrays.copyOf(xs, 2 * pointCount);
    }
    xs[pointCount++] = environment.points.add(p);
  }

  public void addTangent(Vec3 t)
  {
    if (tangentCount == ys.length)
    {
      ys = Arrays.copyOf(ys, 2 * tangentCount);
    }
    ys[tangentCount++] = environment.tangents.add(t);
  }

  public int cornerX(int i)
  {
    return xs[i];
  }

  public int cornerY(int i)
  {
    return ys[i];
  }

  // the section's offset
  public Vec3 tangent()
  {
    return end;
  }

  // a new segment from point p0 (tangent t0) to p1 (tangent t1), split level deep
  public int interpolate(int p0, int t0, int p1, int t1, int level)
  {
    int segment = environment.grid.addSegment(p0, t0, p1, t1);
    if (level > 0)
    {
      environment.grid.subdivide(segment, level);
    }
    return segment;
  }

  public int registerVertex(int segment)
  {
    if (segmentCount == segments.length)
    {
      segments = Arrays.copyOf(segments, 2 * segmentCount);
    }
    segments[segmentCount++] = segment;
    return segment;
  }

  public void setFlag(int segment, int value)
  {
    environment.grid.stamp[segment] = value;
  }

  /**
   * Records one face. Corner i is end ends[i] of segment segs[i], and edge i runs along that
   * segment to corner i + 1. corners[i] is the corner's position plus its section offset; the
   * offset is kept.
   */
  public void emitFaces(int[] segs, int[] ends, Vec3[] corners, int tess, int level)
  {
    if (faceCount == faceSegs.length)
    {
      faceSegs = Arrays.copyOf(faceSegs, 2 * faceCount);
      faceEnds = Arrays.copyOf(faceEnds, 2 * faceCount);
      faceOffsets = Arrays.copyOf(faceOffsets, 2 * faceCount);
      faceLevels = Arrays.copyOf(faceLevels, 2 * faceCount);
    }
    faceSegs[faceCount] = segs.clone();
    faceEnds[faceCount] = ends.clone();
    faceOffsets[faceCount] = new Vec3[4];
    for (int i = 0; i < 4; i++)
    {
      faceOffsets[faceCount][i] = new Vec3(corners[i]);
      faceOffsets[faceCount][i].subtract(cornerPoint(faceCount, i));
    }
    faceLevels[faceCount] = level;
    faceCount++;
  }

  Vec3 cornerPoint(int face, int i)
  {
    return environment.points.get(environment.grid.endpointAt(faceSegs[face][i], faceEnds[face][i]));
  }

  public void setAxes(Vec3 x, Vec3 y)
  {
    axisX.set(x);
    axisY.set(y);
  }

  // z = x cross y; the frame starts anew
  public void reset()
  {
    axisZ.set(axisX);
    axisZ.cross(axisY);
  }

  // p - start in the axes' frame
  void toView(Vec3 p)
  {
    p.subtract(start);
    turn(p);
  }

  // a direction in the axes' frame
  void turn(Vec3 p)
  {
    p.set(p.x * axisX.x + p.y * axisY.x + p.z * axisZ.x,
          p.x * axisX.y + p.y * axisY.y + p.z * axisZ.y,
          p.x * axisX.z + p.y * axisY.z + p.z * axisZ.z);
  }

  // each child's centre in view space
  public void update()
  {
    for (int c = 0; c < childCount; c++)
    {
      BezierCurve child = children[c];
      child.center.set(0.0, 0.0, 0.0);
      for (int f = 0; f < child.faceCount; f++)
      {
        for (int i = 0; i < 4; i++)
        {
          child.center.add(child.cornerPoint(f, i));
          child.center.add(child.faceOffsets[f][i]);
        }
      }
      if (child.faceCount == 0)
      {
        child.center.set(child.start);
      }
      else
      {
        child.center.scale(0.25 / child.faceCount);
      }
      toView(child.center);
    }
  }

  // a child is drawn when its centre lies in front of the eye
  public void project()
  {
    for (int c = 0; c < childCount; c++)
    {
      children[c].visibility = children[c].center.z > 0.0 ? 1 : 0;
    }
  }

  // children far to near
  public void sort()
  {
    Arrays.sort(children, 0, childCount, (a, b) -> Double.compare(b.center.z, a.center.z));
  }

  // empties the frame's faces
  public void finish()
  {
    environment.faces.count = 0;
  }

  public void finish(int detail)
  {
    setDetail(detail);
  }

  public void setDetail(int detail)
  {
    this.detail = detail;
  }

  public Vec3 center()
  {
    return center;
  }

  public int visibility()
  {
    return visibility;
  }

  public int childCount()
  {
    return childCount;
  }

  public BezierCurve child(int i)
  {
    return children[i];
  }

  // places the split points of every own segment on its Hermite curve
  public void buildVertices(int pass)
  {
    for (int s = 0; s < segmentCount; s++)
    {
      environment.grid.computeLength(segments[s]);
      environment.grid.updateSegment(segments[s], detail, pass, segments[s], detail);
    }
  }

  // the points of segment from its start to its end, depth levels of splits deep
  void walk(int segment, int depth, Pool pool, boolean tangents, Vec3[] out, int[] n)
  {
    SplineCurve grid = environment.grid;
    if (depth == 0 || grid.children[segment][0] == 0)
    {
      out[n[0]++] = pool.get(tangents ? grid.startTan[segment] : grid.startPos[segment]);
      return;
    }
    for (int k = 0; k < 3; k++)
    {
      walk(grid.children[segment][1] + k, depth - 1, pool, tangents, out, n);
    }
  }

  // edge i of face f as pieces + 1 points from corner i to corner i + 1
  Vec3[] edge(int f, int i, int depth, int pieces, Pool pool, boolean tangents)
  {
    Vec3[] out = new Vec3[pieces + 1];
    int segment = faceSegs[f][i];
    SplineCurve grid = environment.grid;
    int[] n = {0};
    walk(segment, depth, pool, tangents, out, n);
    out[pieces] = pool.get(tangents ? grid.endTan[segment] : grid.endPos[segment]);
    if (faceEnds[f][i] == 1)
    {
      for (int k = 0; k < pieces / 2 + 1; k++)
      {
        Vec3 swap = out[k];
        out[k] = out[pieces - k];
        out[pieces - k] = swap;
      }
    }
    return out;
  }

  /**
   * The Coons patch of edges e0 (corner 0 to 1), e1 (1 to 2), e2 (2 to 3) and e3 (3 to 0) at
   * u = i / pieces, v = j / pieces, plus the corner offsets blended across.
   */
  static Vec3 coons(Vec3[][] e, Vec3[] offsets, int i, int j, int pieces)
  {
    double u = (double)i / pieces, v = (double)j / pieces;
    double[] w = {(1 - u) * (1 - v), u * (1 - v), u * v, (1 - u) * v};
    Vec3 p = new Vec3();
    p.addScaled(e[0][i], 1 - v);
    p.addScaled(e[2][pieces - i], v);
    p.addScaled(e[3][pieces - j], 1 - u);
    p.addScaled(e[1][j], u);
    for (int k = 0; k < 4; k++)
    {
      p.addScaled(e[k][0], -w[k]);
      if (offsets != null)
      {
        p.addScaled(offsets[k], w[k]);
      }
    }
    return p;
  }

  // each face as a Coons patch, 3^detail quads a side, in view space, into the frame's faces
  public void buildFaces(int pass)
  {
    for (int f = 0; f < faceCount; f++)
    {
      int depth = Math.min(detail, faceLevels[f]);
      int pieces = 1;
      for (int d = 0; d < depth; d++)
      {
        pieces *= 3;
      }

      Vec3[][] positions = new Vec3[4][];
      Vec3[][] normals = new Vec3[4][];
      for (int i = 0; i < 4; i++)
      {
        positions[i] = edge(f, i, depth, pieces, environment.points, false);
        normals[i] = edge(f, i, depth, pieces, environment.tangents, true);
      }

      Vec3[][] grid = new Vec3[pieces + 1][pieces + 1];
      Vec3[][] gridNormals = new Vec3[pieces + 1][pieces + 1];
      for (int i = 0; i <= pieces; i++)
      {
        for (int j = 0; j <= pieces; j++)
        {
          grid[i][j] = coons(positions, faceOffsets[f], i, j, pieces);
          environment.root.toView(grid[i][j]);
          gridNormals[i][j] = coons(normals, null, i, j, pieces);
          gridNormals[i][j].setLength(1.0);
          environment.root.turn(gridNormals[i][j]);
        }
      }

      Vec3[] quad = new Vec3[4], quadNormals = new Vec3[4], uvs = new Vec3[4];
      int[] di = {0, 1, 1, 0}, dj = {0, 0, 1, 1};
      for (int i = 0; i < pieces; i++)
      {
        for (int j = 0; j < pieces; j++)
        {
          for (int k = 0; k < 4; k++)
          {
            quad[k] = grid[i + di[k]][j + dj[k]];
            quadNormals[k] = gridNormals[i + di[k]][j + dj[k]];
            uvs[k] = new Vec3(2.0 * (i + di[k]) / pieces - 1.0, 2.0 * (j + dj[k]) / pieces - 1.0, 0.0);
          }
          environment.faces.addQuad(this, quad, quadNormals, uvs);
        }
      }
    }
  }
}
