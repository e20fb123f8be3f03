/*
 * Turns mesh vertices into camera-space points and screen pixels. The constructor derives the
 * screen centre and focal length from the view size, and reset sets yaw, pitch and pan to zero.
 * For each vertex, projectMesh adds the mesh position, subtracts the camera position, rotates by
 * yaw and then pitch, and divides by depth. tmp and cameraPoint are scratch vectors shared across
 * calls, so only one projection can run at a time.
 */
package com.braridor;

public final class Projector {

	public int mode = 0;
	public Vec3 position = new Vec3();

	Vec3 tmp = new Vec3();
	Vec3 cameraPoint = new Vec3();
	/**
	 * Until reset runs all four are 0, which zeroes every rotated coordinate, so reset must be
	 * called before projectMesh.
	 */
	protected float sinYaw = 0;
	protected float sinPitch = 0;
	protected float cosYaw = 0;
	protected float cosPitch = 0;
	float panX = 0;
	float panY = 0;

	public int offsetX = 0;
	public int offsetY = 0;
	int viewWidth;
	int viewHeight;
	int centerX;
	int centerY;
	public float focalLength;

	public Projector(int viewWidth, int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;

		centerX = viewWidth / 2;
		centerY = viewHeight / 2;

		// Math.PI / 4 / 90 is half a degree in radians; with a width of 800 this gives 400 /
		// tan(0.5°), about 45,800.
		focalLength = (float) (viewWidth / 2.0f /
				  Math.tan(Math.PI / 4 / 90));

		position.x = 0;
		position.y = 0;
		position.z = 0;
	}

	public final void reset() {
		sinPitch = (float) Math.sin(0);
		cosPitch = (float) Math.cos(0);

		sinYaw = (float) Math.sin(0);
		cosYaw = (float) Math.cos(0);

		panX = 0;
		panY = 0;
	}

	public final void projectMesh(Mesh3D mesh) {
		// project mesh points to screen:
		for (int index = 0; index < mesh.vertices.length; index++) {
			// translate point to coordinate system:
			tmp.x = mesh.vertices[index].x + mesh.position.x;
			tmp.y = mesh.vertices[index].y + mesh.position.y;
			tmp.z = mesh.vertices[index].z + mesh.position.z;

			// subtract camera position:
			tmp.x -= position.x;
			tmp.y -= position.y;
			tmp.z -= position.z;

			// rotate camera yaw:
			cameraPoint.x = tmp.x * cosYaw + tmp.z * sinYaw;
			// Yaw turns the point about the vertical axis, mixing x and z.
			cameraPoint.z = -tmp.x * sinYaw + tmp.z * cosYaw;
			tmp.x = cameraPoint.x;
			tmp.z = cameraPoint.z;

			// rotate camera pitch:
			cameraPoint.y = tmp.y * cosPitch - tmp.z * sinPitch;
			// Pitch turns the point about the horizontal axis, mixing y and z.
			cameraPoint.z = tmp.y * sinPitch + tmp.z * cosPitch;
			tmp.y = cameraPoint.y;
			tmp.z = cameraPoint.z;

			// save model/camera composite coords:
			mesh.cameraVertices[index].x = tmp.x;
			mesh.cameraVertices[index].y = tmp.y;
			mesh.cameraVertices[index].z = tmp.z;

			// do perspective transform onto screen:
			float xPerspective = focalLength * tmp.x / -tmp.z;
			float yPerspective = focalLength * tmp.y / -tmp.z;

			float xScrFloat = xPerspective + centerX - offsetX;
			// Screen y grows downward, hence the sign flip; for example, centerX 400, offsetX 0
			// and xPerspective 50 give x 450.
			float yScrFloat = -yPerspective + centerY - offsetY;

			// save data in model:
			mesh.vertices[index].depth = -tmp.z; // real depth
			mesh.vertices[index].screenX = (int) xScrFloat; // projected X
			// The int cast truncates toward zero.
			mesh.vertices[index].screenY = (int) yScrFloat; // projected Y
		}
	}
}
