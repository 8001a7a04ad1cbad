#extension GL_OES_EGL_image_external : require
// Night vision: the camera image's brightness, brightened and shown in green.
precision mediump float;
uniform samplerExternalOES s_texture;
varying vec2 v_texCoord;

void main() {
    float brightness = dot(texture2D(s_texture, v_texCoord).rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(0.1 * brightness, min(1.0, 1.5 * brightness), 0.1 * brightness, 1.0);
}
