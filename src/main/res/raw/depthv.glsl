// a_vertex is the clip-space corner, a_texcoord its texture coordinate (t runs down the image)
attribute vec2 a_vertex;
attribute vec2 a_texcoord;
varying vec2 v_texcoord;

void main() {
    v_texcoord = a_texcoord;
    gl_Position = vec4(a_vertex, 0.0, 1.0);
}
