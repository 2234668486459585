// the depth frame buffer as an overlay of opacity u_float3, moved by (u_float1, u_float2) times
// the depth less the point u_float4
precision mediump float;
uniform sampler2D u_frame;
uniform float u_float1;
uniform float u_float2;
uniform float u_float3;
uniform float u_float4;
varying vec2 v_texcoord;

void main() {
    vec2 place = vec2(v_texcoord.s, 1.0 - v_texcoord.t);
    float depth = texture2D(u_frame, place).r;
    gl_FragColor = texture2D(u_frame, place + vec2(u_float1, u_float2) * (depth - u_float4)) * u_float3;
}
