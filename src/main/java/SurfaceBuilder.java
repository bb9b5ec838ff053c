import java.util.Random;

public class SurfaceBuilder {
  int degree;
  Environment environment;
  BezierCurve[] curves;
  int curveCount;
  int capacity;

  // Shared scratch buffers reused across all patches.
  int[] cornerIndices;
  int[] cornerFlags;
  Vec3[] cornerVectors;

  /**
   * The four corner vectors are allocated once so emitPatchFaces can set them in place.
   */
  public SurfaceBuilder(Environment environment, int degree, int capacity) {
    this.environment = environment;
    this.degree = degree;
    this.curveCount = 0;
    this.capacity = capacity;
    this.curves = new BezierCurve[capacity];
    this.cornerIndices = new int[4];
    this.cornerFlags = new int[4];
    this.cornerVectors = new Vec3[4];
    this.cornerVectors[0] = new Vec3();
    this.cornerVectors[1] = new Vec3();
    this.cornerVectors[2] = new Vec3();
    this.cornerVectors[3] = new Vec3();
  }

  /**
   * Returns the new curve's index. Like the other add methods, it throws
   * ArrayIndexOutOfBoundsException once capacity curves exist.
   */
  public int addCurve(Vec3 start, Vec3 end) {
    curves[curveCount] = new BezierCurve(environment, degree, start, end);
    curveCount++;
    return curveCount - 1;
  }

  /**
   * Adds one curve whose four points are the corners of a parallelogram around center, with edge
   * vectors across and fwd, and whose tangents are each corner crossed with up. Example: center
   * (0,0,0), across (2,0,0) and fwd (0,2,0) give corners (-1,-1,0), (1,-1,0), (1,1,0), (-1,1,0).
   */
  public int addPatch(Vec3 across, Vec3 fwd, Vec3 center, Vec3 up, Vec3 spread) {
    curves[curveCount] = new BezierCurve(environment, degree, new Vec3(0.0, 0.0, 0.0), spread);

    // Walk the four corners of the patch, adding a point and a tangent at each.
    Vec3 scratchPos = new Vec3(center);
    Vec3 scratchTangent = new Vec3();
    Vec3 scratchAcross = new Vec3(across);
    Vec3 scratchFwd = new Vec3(fwd);

    // The scale factors build on each other. -0.5 and then -2 turn a subtracted half edge into an
    // added one, and -1 flips it back, so reordering these steps moves the corners.
    scratchAcross.scale(-0.5);
    scratchFwd.scale(-0.5);
    scratchPos.add(scratchAcross);
    scratchPos.add(scratchFwd);

    scratchTangent.set(scratchPos);
    scratchTangent.cross(up);
    // Copies are passed because the scratch vectors keep changing for the next corner.
    curves[curveCount].addPoint(new Vec3(scratchPos));
    curves[curveCount].addTangent(new Vec3(scratchTangent));

    scratchAcross.scale(-2.0);
    scratchPos.add(scratchAcross);

    scratchTangent.set(scratchPos);
    scratchTangent.cross(up);
    curves[curveCount].addPoint(new Vec3(scratchPos));
    curves[curveCount].addTangent(new Vec3(scratchTangent));

    scratchFwd.scale(-2.0);
    scratchPos.add(scratchFwd);

    scratchTangent.set(scratchPos);
    scratchTangent.cross(up);
    curves[curveCount].addPoint(new Vec3(scratchPos));
    curves[curveCount].addTangent(new Vec3(scratchTangent));

    scratchAcross.scale(-1.0);
    scratchPos.add(scratchAcross);

    scratchTangent.set(scratchPos);
    scratchTangent.cross(up);
    curves[curveCount].addPoint(new Vec3(scratchPos));
    curves[curveCount].addTangent(new Vec3(scratchTangent));

    curveCount++;
    return curveCount - 1;
  }

  /**
   * Shared vertex + face emission logic used by the surface builders.
   * Given the 4 corners of a cell, registers 8 interpolated vertices between
   * them, then emits each enabled face of the cell, offsetting every face
   * corner position by one of the two given vectors.
   */
  public void emitPatchFaces(BezierCurve curve, int[] flags, int[] corners,
                             int tess, int subdivLevel, Vec3 tangentA, Vec3 tangentB) {
    int[] localIndices = new int[12];
    int[] idxA = new int[8], idxB = new int[8];

    // Each table holds 6 faces of 4 entries, read at faceIdx * 4 + i. faceVertMap picks from
    // localIndices 0-11, faceVertAMap gives the side passed to grid.endpointAt, and faceVertBMap
    // chooses which tangent offsets the corner.
    int[] faceVertMap = {
        0, 5, 1, 4, 9, 7, 11, 5, 2, 6, 3, 7, 8, 4, 10, 6, 2, 9, 0, 8, 1, 11, 3, 10
    };
    int[] faceVertAMap = {
        0, 0, 1, 1, 0, 0, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 1
    };

    int[] faceVertBMap = {
        0, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0
    };

    idxA[0] = environment.grid.endpointAt(corners[0], 0);
    idxA[1] = environment.grid.endpointAt(corners[0], 1);
    idxA[2] = environment.grid.endpointAt(corners[1], 0);
    idxA[3] = environment.grid.endpointAt(corners[1], 1);
    idxA[4] = environment.grid.endpointAt(corners[2], 0);
    idxA[5] = environment.grid.endpointAt(corners[2], 1);
    idxA[6] = environment.grid.endpointAt(corners[3], 0);
    idxA[7] = environment.grid.endpointAt(corners[3], 1);

    idxB[0] = environment.grid.tangentAt(corners[0], 0);
    idxB[1] = environment.grid.tangentAt(corners[0], 1);
    idxB[2] = environment.grid.tangentAt(corners[1], 0);
    idxB[3] = environment.grid.tangentAt(corners[1], 1);
    idxB[4] = environment.grid.tangentAt(corners[2], 0);
    idxB[5] = environment.grid.tangentAt(corners[2], 1);
    idxB[6] = environment.grid.tangentAt(corners[3], 0);
    idxB[7] = environment.grid.tangentAt(corners[3], 1);

    // The 4 existing corners
    localIndices[0] = corners[0];
    localIndices[1] = corners[1];
    localIndices[2] = corners[2];
    localIndices[3] = corners[3];

    // 8 new vertices along each edge pair
    localIndices[4] = curve.registerVertex(
        curve.interpolate(idxA[0], idxB[0], idxA[2], idxB[2], subdivLevel));
    localIndices[5] = curve.registerVertex(
        curve.interpolate(idxA[1], idxB[1], idxA[3], idxB[3], subdivLevel));
    localIndices[6] = curve.registerVertex(
        curve.interpolate(idxA[4], idxB[4], idxA[6], idxB[6], subdivLevel));
    localIndices[7] = curve.registerVertex(
        curve.interpolate(idxA[5], idxB[5], idxA[7], idxB[7], subdivLevel));
    localIndices[8] = curve.registerVertex(
        curve.interpolate(idxA[0], idxB[0], idxA[4], idxB[4], subdivLevel));
    localIndices[9] = curve.registerVertex(
        curve.interpolate(idxA[1], idxB[1], idxA[5], idxB[5], subdivLevel));
    localIndices[10] = curve.registerVertex(
        curve.interpolate(idxA[2], idxB[2], idxA[6], idxB[6], subdivLevel));
    localIndices[11] = curve.registerVertex(
        curve.interpolate(idxA[3], idxB[3], idxA[7], idxB[7], subdivLevel));

    for (int i = 4; i < 12; i++) {
      curve.setFlag(localIndices[i], 777);
    }

    for (int faceIdx = 0; faceIdx < 6; faceIdx++) {
      if (flags[faceIdx] == 0) {
        continue;
      }

      // The shared corner arrays are overwritten for every enabled face, so they describe only the
      // current face when emitFaces runs.
      for (int i = 0; i < 4; i++) {
        cornerIndices[i] = localIndices[faceVertMap[faceIdx * 4 + i]];
        cornerFlags[i] = faceVertAMap[faceIdx * 4 + i];
        cornerVectors[i].set(environment.points.get(environment.grid.endpointAt(cornerIndices[i], cornerFlags[i])));

        // Offset: B=0 adds tangentA, B=1 adds tangentB.
        if (faceVertBMap[faceIdx * 4 + i] == 0) {
          cornerVectors[i].add(tangentA);
        }
        if (faceVertBMap[faceIdx * 4 + i] == 1) {
          cornerVectors[i].add(tangentB);
        }
      }
      curve.emitFaces(cornerIndices, cornerFlags, cornerVectors, tess, subdivLevel);
    }
  }

  /**
   * Reads curves sourceCurveStart through sourceCurveStart + sectionCount, so sectionCount + 1
   * consecutive curves must already exist. With sectionCount 0 an empty curve is still added and
   * counted.
   */
  public int addLoftedSurface(int sourceCurveStart, int sectionCount, Vec3 spread, int subdivLevel, int tess) {
    curves[curveCount] = new BezierCurve(environment, degree, new Vec3(0.0, 0.0, 0.0), spread);
    BezierCurve newCurve = curves[curveCount];

    int[] flags = new int[6];
    int[] targetIndices = new int[4];
    int[] diagonal = {0, 3, 1, 2};

    // Face flags per loft section position (first, middle, last) for the 6 faces (0=disabled, 1=enabled).
    int[] roles = {
        1, 0, 1, 1, 1, 1,
        1, 0, 1, 0, 1, 1,
        1, 1, 1, 0, 1, 1
    };

    // All 6 faces on by default.
    for (int i = 0; i < 6; i++) {
      flags[i] = 1;
    }

    // Generate vertices between each pair of adjacent curves (sections),
    // forming cells whose faces get emitted.
    for (int segIdx = 0; segIdx < sectionCount; segIdx++) {
      BezierCurve curveA = curves[sourceCurveStart + segIdx];
      BezierCurve curveB = curves[sourceCurveStart + segIdx + 1];

      // The first section uses role row 0, the last uses row 2, and any between use row 1. A
      // single section ignores the roles and enables all six faces, and with two sections row 1 is
      // never used.
      int sectionType;
      if (segIdx == 0) {
        sectionType = 0;
      } else if (segIdx == sectionCount - 1) {
        sectionType = 2;
      } else {
        sectionType = 1;
      }

      for (int f = 0; f < 6; f++) {
        if (sectionCount == 1) {
          flags[f] = 1;
        } else {
          flags[f] = roles[sectionType * 6 + f];
        }
      }

      // Target corner i comes from curve corner diagonal[i], so emitPatchFaces sees the curve
      // corners in the order 0, 3, 1, 2.
      for (int i = 0; i < 4; i++) {
        targetIndices[i] = newCurve.registerVertex(
            newCurve.interpolate(curveA.cornerX(diagonal[i]), curveA.cornerY(diagonal[i]),
                curveB.cornerX(diagonal[i]), curveB.cornerY(diagonal[i]),
                subdivLevel));
        newCurve.setFlag(targetIndices[i], 777);
      }

      emitPatchFaces(newCurve, flags, targetIndices, tess, subdivLevel,
          curveA.tangent(), curveB.tangent());
    }

    curveCount++;
    return curveCount - 1;
  }

  /**
   * Creates a lofted surface from randomly placed cross-sections, each point
   * getting a randomly perturbed tangent.
   */
  public int addJitteredSurface(int rowCount, Vec3 spread, int subdivLevel, Random rng, Vec3 baseRadius) {
    curves[curveCount] = new BezierCurve(environment, degree, new Vec3(0.0, 0.0, 0.0), spread);
    BezierCurve newCurve = curves[curveCount];

    int[] flags = new int[6];
    int[] targetIndices = new int[4];
    int[] diagonal = {0, 3, 1, 2};
    int[] roles = {
        1, 0, 1, 1, 1, 1,
        1, 0, 1, 0, 1, 1,
        1, 1, 1, 0, 1, 1
    };
    int[] signs = {-1, -1, 1, -1, -1, 1, 1, 1};

    // Generate cross-section rings (4 points each, one per sign pair).
    for (int i = 0; i <= rowCount; i++) {
      for (int j = 0; j < 8; j += 2) {
        // Random values are drawn in a fixed order for each point: x, y, z, then the three tangent
        // offsets. The same seed reproduces the surface only while that order is kept.
        Vec3 p = new Vec3(
            i * baseRadius.z - 0.25 * baseRadius.x + 0.5 * baseRadius.x * rng.nextDouble(),
            signs[j] * (rng.nextDouble() * baseRadius.x + baseRadius.y),
            signs[j + 1] * (rng.nextDouble() * baseRadius.x + baseRadius.y));
        p.x -= baseRadius.z * rowCount * 0.5; // center the loft axis
        newCurve.addPoint(new Vec3(p));
        Vec3 t = new Vec3(p);
        // Each tangent component moves by an amount in [-10, 10).
        t.x += rng.nextDouble() * 20.0 - 10.0; // perturb tangent in all axes
        t.y += rng.nextDouble() * 20.0 - 10.0;
        t.z += rng.nextDouble() * 20.0 - 10.0;
        newCurve.addTangent(t);
      }
    }

    // Emit faces between adjacent cross-sections (same pattern as addLoftedSurface).
    for (int segIdx = 0; segIdx < rowCount; segIdx++) {
      int sectionType;
      if (segIdx == 0) {
        sectionType = 0;
      } else if (segIdx == rowCount - 1) {
        sectionType = 2;
      } else {
        sectionType = 1;
      }

      for (int f = 0; f < 6; f++) {
        if (rowCount == 1) {
          flags[f] = 1;
        } else {
          flags[f] = roles[sectionType * 6 + f];
        }
      }

      // Adding 4 reaches the same corner in the next ring, since each ring added four points
      // above.
      for (int i = 0; i < 4; i++) {
        targetIndices[i] = newCurve.registerVertex(
            newCurve.interpolate(newCurve.xs[segIdx * 4 + i], newCurve.ys[segIdx * 4 + i],
                newCurve.xs[segIdx * 4 + i + 4], newCurve.ys[segIdx * 4 + i + 4],
                subdivLevel));
        newCurve.setFlag(targetIndices[i], 777);
      }
      emitPatchFaces(newCurve, flags, targetIndices, 0, subdivLevel, new Vec3(), new Vec3());
    }

    curveCount++;
    return curveCount - 1;
  }

  public BezierCurve getCurve(int index) {
    return curves[index];
  }

  public void finishAll() {
    for (int i = 1; i < curveCount; i++) {
      curves[i].finish(1);
    }
  }
}
