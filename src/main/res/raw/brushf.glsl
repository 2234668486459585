// u_texture1's alpha is the brush shape, u_float1 its opacity and u_float2 the grey level painted
precision mediump float;
uniform sampler2D u_texture1;
uniform float u_float1;
uniform float u_float2;
varying vec2 v_texcoord;

void main() {
    float alpha = texture2D(u_texture1, v_texcoord).a * u_float1;
    gl_FragColor = vec4(vec3(u_float2 * alpha), alpha);
}
