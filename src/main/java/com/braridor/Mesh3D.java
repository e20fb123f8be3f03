package com.braridor;

/**
 * Vertices placed at position; Projector.projectMesh fills cameraVertices and the vertices' screen
 * coordinates.
 */
public class Mesh3D {
	public static final int DEFAULT_SHAPE = 0;

	public Vec3[] vertices;
	public Vec3[] cameraVertices;
	public Vec3 position = new Vec3();

	public Mesh3D(int vertexCount) {
		vertices = new Vec3[vertexCount];
		cameraVertices = new Vec3[vertexCount];
		for (int i = 0; i < vertexCount; i++) {
			vertices[i] = new Vec3();
			cameraVertices[i] = new Vec3();
		}
	}
}
