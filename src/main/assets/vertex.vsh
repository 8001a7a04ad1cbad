// Full-screen quad; the texture coordinate is turned about the centre by the display rotation,
// then mapped through the SurfaceTexture's transform.
attribute vec4 vPosition;
attribute vec2 a_texCoord;
uniform mat4 transMatrix;
uniform float rotation;
varying vec2 v_texCoord;

void main() {
    vec2 c = a_texCoord - 0.5;
    vec2 turned = vec2(c.x * cos(rotation) - c.y * sin(rotation), c.x * sin(rotation) + c.y * cos(rotation)) + 0.5;
    v_texCoord = (transMatrix * vec4(turned, 0.0, 1.0)).xy;
    gl_Position = vPosition;
}
