/**
 * Keeps a tree of curve segments whose ends are indices into two shared Pools, one for positions
 * and one for per-end vectors. updateSegment does nothing to an unsplit segment, so subdivide must
 * run first: it splits a segment into three consecutive children joined at two newly allocated
 * pool entries, recursing to the requested depth. updateSegment then walks the same tree, placing
 * each split's two joints at the Hermite points t = 1/3 and 2/3 and deriving their vectors. It
 * uses stamp so each segment is recomputed at most once per stamp value.
 */
public class SplineCurve
{
  Pool positions, tangents;

  int count;

  int[] startPos;
  int[] endPos;

  int[] startTan;
  int[] endTan;

  /**
   * Per segment: [0] is the split depth with 0 meaning unsplit, [1] is the index of the first of
   * three consecutive children.
   */
  int[][] children;

  int[] stamp;
  int[] tangentsReady;

  double step, tSq, tCu;

  /**
   * Two-slot scratch vectors shared across calls; computeLength also uses endpoints[0], so it must
   * not run during an updateSegment.
   */
  Vec3[] curvePoints;
  Vec3[] curveScratch;
  Vec3[] tangentOut;
  Vec3[] endpoints;
  Vec3[] tangentScratch;
  Vec3[] tangentDirs;

  double[] lengths;
  double[] lengthSq;

  public SplineCurve(int capacity, Pool positions, Pool tangents)
  {
    this.positions=positions;
    this.tangents=tangents;

    startPos = new int[capacity];
    endPos = new int[capacity];
    startTan = new int[capacity];
    endTan = new int[capacity];

    children = new int[capacity][3];

    lengths = new double[capacity];
    lengthSq = new double[capacity];

    count = 0;

    stamp = new int[capacity];
    tangentsReady = new int[capacity];

    endpoints = new Vec3[2];
    tangentScratch = new Vec3[2];
    tangentDirs = new Vec3[2];
    curvePoints=new Vec3[2];
    curveScratch=new Vec3[2];
    tangentOut=new Vec3[2];

    for (int idx = 0; idx < 2; ++idx)
    {
      endpoints[idx] = new Vec3();
      tangentScratch[idx] = new Vec3();
      tangentDirs[idx] = new Vec3();
      curvePoints[idx] = new Vec3();
      curveScratch[idx] = new Vec3();
      tangentOut[idx] = new Vec3();
    }
  }

  public int addSegment(int startIdx, int startTanIdx, int endIdx, int endTanIdx)
  {
	// No capacity check: adding past the arrays' capacity throws ArrayIndexOutOfBoundsException.
	startPos[count]=startIdx;
	endPos[count]=endIdx;
	startTan[count]=startTanIdx;
	endTan[count]=endTanIdx;
	children[count][0]=0;
	computeLength(count);

	stamp[count]=0;
	tangentsReady[count]=0;

    ++count;
    return count-1;
  }

  // splits a segment into three consecutive child segments
  public void subdivide(int segment, int depth)
  {
    if (children[segment][0] == 0)
    {
      children[segment][0] = depth;

      int mid = positions.add(new Vec3());
      int midTan = tangents.add(new Vec3());
      int end = positions.add(new Vec3());
      int endTangent = tangents.add(new Vec3());

      // All three children are added before any recursion, which keeps them at consecutive indices
      // so [1], [1] + 1 and [1] + 2 address them; a depth of 2 adds 3 + 9 = 12 segments.
      children[segment][1] = addSegment(startPos[segment], startTan[segment], mid, midTan);
      // Neighbouring children share the mid and end indices, so one write to that pool entry moves
      // both.
      addSegment(mid, midTan, end, endTangent);
      addSegment(end, endTangent, endPos[segment], endTan[segment]);

      if (depth > 1)
      {
        subdivide(children[segment][1], depth-1);
        subdivide(children[segment][1]+1, depth-1);
        subdivide(children[segment][1]+2, depth-1);
      }
    }
  }

  // places the two interior split points on a Hermite curve between the segment's ends
  public void updateSegment(int segment, int depth, int stampValue, int lengthIdx, int totalSteps)
  {
    if (children[segment][0] == 0)
    {
      return;
    }
    if (stamp[segment] != stampValue)
    {
      endpoints[0].set(positions.get(startPos[segment]));
      endpoints[1].set(positions.get(endPos[segment]));

      tangentDirs[0].set(tangents.get(startTan[segment]));
      tangentDirs[1].set(tangents.get(endTan[segment]));

      if (tangentsReady[segment] == 0)
      {
        tangentScratch[0].set(endpoints[1]);
        tangentScratch[0].subtract(endpoints[0]);
        // Removes from the chord end - start its projection onto the stored start vector, leaving
        // the part perpendicular to it; the end side repeats this with the end vector.
        double startProj = tangentScratch[0].dot(tangentDirs[0]) / tangentDirs[0].lengthSquared();
        tangentDirs[0].scale(startProj);
        tangentScratch[0].subtract(tangentDirs[0]);

        tangentScratch[1].set(endpoints[1]);
        tangentScratch[1].subtract(endpoints[0]);
        double endProj = tangentScratch[1].dot(tangentDirs[1]) / tangentDirs[1].lengthSquared();
        tangentDirs[1].scale(endProj);
        tangentScratch[1].subtract(tangentDirs[1]);

        // Tangent length shrinks with depth: with totalSteps 3, lengths[lengthIdx] is divided by 1
        // at depth 3, 4 at depth 2 and 9 at depth 1.
        double tangentLength = lengths[lengthIdx] / ((totalSteps + 1 - depth) * (totalSteps + 1 - depth));

        tangentScratch[0].setLength(tangentLength);
        tangentScratch[1].setLength(tangentLength);

        step=1.0/3.0;

        for (int idx = 0; idx < 2; ++idx)
        {
          tSq = step * step;
          tCu = tSq * step;

          // Hermite basis: at t = 1/3 the weights h00, h01, h10, h11 are 20/27, 7/27, 4/27 and
          // -2/27; at t = 2/3 they are 7/27, 20/27, 2/27 and -4/27.
          double h00 = 2.0 * tCu - 3.0 * tSq + 1.0;
          double h01 = -2.0 * tCu + 3.0 * tSq;
          double h10 = tCu - 2.0 * tSq + step;
          double h11 = tCu - tSq;

          curvePoints[idx].x = h00 * endpoints[0].x + h01 * endpoints[1].x + h10 * tangentScratch[0].x + h11 * tangentScratch[1].x;
          curvePoints[idx].y = h00 * endpoints[0].y + h01 * endpoints[1].y + h10 * tangentScratch[0].y + h11 * tangentScratch[1].y;
          curvePoints[idx].z = h00 * endpoints[0].z + h01 * endpoints[1].z + h10 * tangentScratch[0].z + h11 * tangentScratch[1].z;

          step += 1.0 / 3.0;
        }

        tangentOut[0].set(positions.get(startPos[segment]));
        tangentOut[0].subtract(curvePoints[0]);
        tangentDirs[1].set(curvePoints[1]);
        tangentDirs[1].subtract(curvePoints[0]);
        tangentOut[0].setLength(1.0);
        tangentDirs[1].setLength(1.0);

        // Unless the unit directions back to the start and on to the second point are nearly
        // opposite, cross combines them and the result is flipped to agree with the start vector;
        // otherwise the start vector is copied.
        if (tangentOut[0].dot(tangentDirs[1]) > -0.9999999999)
        {
          tangentOut[0].cross(tangentDirs[1]);

          if (tangentOut[0].dot(tangents.get(startTan[segment])) < 0.0)
          {
            tangentOut[0].scale(-1.0);
          }
        }
        else
        {
          tangentOut[0].set(tangents.get(startTan[segment]));
        }

        tangentDirs[1].scale(-1.0);
        tangentOut[1].set(positions.get(endPos[segment]));
        tangentOut[1].subtract(curvePoints[1]);
        tangentOut[1].setLength(1.0);

        if (tangentOut[1].dot(tangentDirs[1]) > -0.9999999999)
        {
          tangentOut[1].cross(tangentDirs[1]);

          if (tangentOut[1].dot(tangents.get(endTan[segment])) < 0.0)
          {
            tangentOut[1].scale(-1.0);
          }
        }
        else
        {
          tangentOut[1].set(tangents.get(endTan[segment]));
        }
      }

      // Writes the two joints into the pool entries the children share, before recursing so the
      // children read the new ends.
      positions.get(endPos[children[segment][1]]).set(curvePoints[0]);
      tangents.get(endTan[children[segment][1]]).set(tangentOut[0]);
      positions.get(endPos[children[segment][1]+1]).set(curvePoints[1]);
      tangents.get(endTan[children[segment][1]+1]).set(tangentOut[1]);

      stamp[segment]=stampValue;

      if (depth > 1)
      {
        updateSegment(children[segment][1], depth-1, stampValue, lengthIdx, totalSteps);
        updateSegment(children[segment][1]+1, depth-1, stampValue, lengthIdx, totalSteps);
        updateSegment(children[segment][1]+2, depth-1, stampValue, lengthIdx, totalSteps);
      }
    }
  }

  public void computeLength(int segment)
  {
    endpoints[0].set(positions.get(endPos[segment]));
    endpoints[0].subtract(positions.get(startPos[segment]));
    lengthSq[segment] = endpoints[0].lengthSquared();
    lengths[segment] = Math.sqrt(lengthSq[segment]);
  }

  public int endpointAt(int segment, int end)
  {
    // 0 selects the start; any other value selects the end.
    if (end == 0)
    {
      return startPos[segment];
    }
    return endPos[segment];
  }

  public int tangentAt(int segment, int end)
  {
    if (end == 0)
    {
      return startTan[segment];
    }
    return endTan[segment];
  }

}
