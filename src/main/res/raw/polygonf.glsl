// draws u_texture1 as it is; uploaded bitmaps carry premultiplied alpha
precision mediump float;
uniform sampler2D u_texture1;
varying vec2 v_texcoord;

void main() {
    gl_FragColor = texture2D(u_texture1, v_texcoord);
}
