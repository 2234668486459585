// the photo moved by parallax: (u_float1, u_float2) times the depth less the point u_float3;
// u_frame is a frame buffer, so its rows run bottom-up
precision mediump float;
uniform sampler2D u_texture1;
uniform sampler2D u_frame;
uniform float u_float1;
uniform float u_float2;
uniform float u_float3;
varying vec2 v_texcoord;

void main() {
    float depth = texture2D(u_frame, vec2(v_texcoord.s, 1.0 - v_texcoord.t)).r;
    gl_FragColor = texture2D(u_texture1, v_texcoord + vec2(u_float1, u_float2) * (depth - u_float3));
}
