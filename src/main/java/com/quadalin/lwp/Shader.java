/*
 * Wraps one OpenGL ES 2.0 program: it compiles a vertex and a fragment shader from GLSL text,
 * either read from raw resources or passed in as strings, links them, and then feeds the program
 * vertex arrays, textures and uniforms under fixed GLSL names. The program handle is set once
 * during construction and read by every other method. Most link and init methods make the program
 * current themselves, but the relink methods and SendFloatN do not. Those rely on the program
 * already being current and on an earlier init call having stored the location. All calls need a
 * current GL context on the rendering thread.
 */
package com.quadalin.lwp;

import android.content.Context;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.util.HashMap;

public class Shader {

        /**
         * Attribute locations cached by initVertexBuffer and the initTexcoordBuffer methods so the
         * link variants can re-point arrays without another lookup. Until the matching init runs
         * they hold Java's default 0, which is itself a valid attribute index.
         */
        private int vertexHandle;
        private int texcoordHandle;
        private int texcoordHandle2;
        private int texcoordHandle3;
        /**
         * Set by createProgram from glCreateProgram. It is 0 if GL could not create a program
         * object.
         */
        private int program_Handle;
    /**
     * Uniform locations for u_float1 to u_float20, filled only by the InitNfloat methods. Any
     * handle not yet looked up stays 0, and a name the linked program lacks yields -1, which
     * glUniform1f silently ignores.
     */
    private int floatHandle1;
    private int floatHandle2;
    private int floatHandle3;
    private int floatHandle4;
    private int floatHandle5;
    private int floatHandle6;
    private int floatHandle7;
    private int floatHandle8;
    private int floatHandle9;
    private int floatHandle10;
    private int floatHandle11;
    private int floatHandle12;
    private int floatHandle13;
    private int floatHandle14;
    private int floatHandle15;
    private int floatHandle16;
    private int floatHandle17;
    private int floatHandle18;
    private int floatHandle19;
    private int floatHandle20;


        private final HashMap<String, Integer> mShaderHandleMap = new HashMap<String, Integer>();

        /**
         * Reads both GLSL sources from raw resources, then builds the program. It must run on the
         * GL thread with a context current, because createProgram issues GL calls immediately.
         */
        public Shader(Context context, int resVertex, int resFragment)
        {
            String vertex = null;
            String fragment = null;

            vertex = readShaderFromRaw(context, resVertex);
            fragment = readShaderFromRaw(context, resFragment);

            createProgram(vertex, fragment);
        }

        /**
         * Builds the program directly from GLSL text already held in memory.
         */
        public Shader(String vertex, String fragment)
        {
            createProgram(vertex, fragment);
        }

        /**
         * Returns the program name for callers that issue their own GL calls on it.
         */
        public int getHandle()
        {
            return program_Handle;
        }

        /**
         * Rebuilds the resource text line by line, appending '\n' after each line because readLine
         * strips terminators. This keeps preprocessor lines such as #define ending where they did
         * and keeps compiler line numbers right. For example, "a\r\nb" becomes "a\nb\n". It
         * returns null if reading fails.
         */
        private String readShaderFromRaw(Context context, int resId)
        {
            InputStream inputStream = context.getResources().openRawResource(resId);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String nextLine;
            StringBuilder body = new StringBuilder();

            try{
                while ((nextLine = bufferedReader.readLine()) != null) {
                    body.append(nextLine);
                    body.append('\n');
                }
            }
            catch (IOException e)
            {
                return null;
            }
            finally
            {
                // Close errors are ignored because the text has already been gathered, or null is
                // already being returned.
                try { bufferedReader.close(); } catch (IOException e) { }
            }

            return body.toString();
        }

        /**
         * Compiles the vertex shader, then the fragment shader, attaches both and links. Compile
         * and link status are not read back here.
         */
        private void createProgram(String vertex, String fragment)
        {
            int vertexShaderHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);

            // Pass in the shader source.
            GLES20.glShaderSource(vertexShaderHandle, vertex);

            // Compile the shader.
            GLES20.glCompileShader(vertexShaderHandle);

            int fragShaderHandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
            GLES20.glShaderSource(fragShaderHandle, fragment);
            GLES20.glCompileShader(fragShaderHandle);

            // Attribute and uniform locations exist only after this link, so every glGet*Location
            // call elsewhere depends on createProgram having completed.
            program_Handle = GLES20.glCreateProgram();
            GLES20.glAttachShader(program_Handle, vertexShaderHandle);
            GLES20.glAttachShader(program_Handle, fragShaderHandle);
            GLES20.glLinkProgram(program_Handle);
        }

        /**
         * Makes the program current, looks up a_texcoord, enables its array and points it at the
         * buffer as 2 floats per vertex (u, v), tightly packed with stride 0. GL reads these
         * client-side arrays at draw time rather than here, so the buffer must stay alive and
         * unchanged until drawing. If the name is not active, the location is -1 and these calls
         * raise GL_INVALID_VALUE.
         */
        public void initTexcoordBuffer(FloatBuffer _dataBuffer) {
            GLES20.glUseProgram(program_Handle);

            texcoordHandle = GLES20.glGetAttribLocation(program_Handle, "a_texcoord");
            GLES20.glEnableVertexAttribArray(texcoordHandle);

            GLES20.glVertexAttribPointer(
                    texcoordHandle,
                    2,
                    GLES20.GL_FLOAT,
                    false,
                    0,
                    _dataBuffer);
        }

    /**
     * Same setup as initTexcoordBuffer, for a second UV set named a_texcoord2.
     */
    public void initTexcoordBuffer2(FloatBuffer _dataBuffer) {
        GLES20.glUseProgram(program_Handle);

        texcoordHandle2 = GLES20.glGetAttribLocation(program_Handle, "a_texcoord2");
        GLES20.glEnableVertexAttribArray(texcoordHandle2);

        GLES20.glVertexAttribPointer(
                texcoordHandle2,
                2,
                GLES20.GL_FLOAT,
                false,
                0,
                _dataBuffer);
    }

    /**
     * Same setup as initTexcoordBuffer, for a third UV set named a_texcoord3.
     */
    public void initTexcoordBuffer3(FloatBuffer _dataBuffer) {
        GLES20.glUseProgram(program_Handle);

        texcoordHandle3 = GLES20.glGetAttribLocation(program_Handle, "a_texcoord3");
        GLES20.glEnableVertexAttribArray(texcoordHandle3);

        GLES20.glVertexAttribPointer(
                texcoordHandle3,
                2,
                GLES20.GL_FLOAT,
                false,
                0,
                _dataBuffer);
    }

    /**
     * Re-points the stored a_texcoord location at new data, without a lookup, glUseProgram or an
     * enable call. The enable set by initTexcoordBuffer persists because attribute arrays are
     * context state, so that method must have run first.
     */
    public void linkTexcoordBuffer(FloatBuffer _dataBuffer) {
        GLES20.glVertexAttribPointer(
                texcoordHandle,
                2,
                GLES20.GL_FLOAT,
                false,
                0,
                _dataBuffer);
    }

    /**
     * Relink counterpart of initTexcoordBuffer2, using the cached texcoordHandle2.
     */
    public void linkTexcoordBuffer2(FloatBuffer _dataBuffer) {
        GLES20.glVertexAttribPointer(
                texcoordHandle2,
                2,
                GLES20.GL_FLOAT,
                false,
                0,
                _dataBuffer);
    }

    /**
     * Relink counterpart of initTexcoordBuffer3, using the cached texcoordHandle3.
     */
    public void linkTexcoordBuffer3(FloatBuffer _dataBuffer) {
        GLES20.glVertexAttribPointer(
                texcoordHandle3,
                2,
                GLES20.GL_FLOAT,
                false,
                0,
                _dataBuffer);
    }

        /**
         * Binds a_vertex as 2 floats per vertex, so positions are 2D. A four-corner quad, for
         * example, needs 8 floats.
         */
        public void initVertexBuffer(FloatBuffer _dataBuffer) {

            GLES20.glUseProgram(program_Handle);

            vertexHandle = GLES20.glGetAttribLocation(program_Handle, "a_vertex");
            GLES20.glEnableVertexAttribArray(vertexHandle);

            GLES20.glVertexAttribPointer(
                    vertexHandle,
                    2,
                    GLES20.GL_FLOAT,
                    false,
                    0,
                    _dataBuffer);
        }


        /**
         * Swaps the position data behind the location found by initVertexBuffer, which must be
         * called first.
         */
        public void linkVertexBuffer(FloatBuffer _dataBuffer) {

            GLES20.glVertexAttribPointer(
                    vertexHandle,
                    2,
                    GLES20.GL_FLOAT,
                    false,
                    0,
                    _dataBuffer);
        }

        /**
         * Does nothing for a null texture or one that reports itself invalid, so the sampler keeps
         * its previous unit. glActiveTexture takes the unit enum from getUnitName, while
         * glUniform1i takes the plain unit index from getUnitNumber. The two must name the same
         * unit, for example GL_TEXTURE1 with 1.
         */
        public void linkTexture(Texture _tex, String uniformName)
        {
            if((_tex != null) && (_tex.isValid()))
            {
                GLES20.glUseProgram(program_Handle);

                int texHandle = GLES20.glGetUniformLocation(program_Handle, uniformName);

                GLES20.glActiveTexture(_tex.getUnitName());
                GLES20.glBindTexture(_tex.getType(), _tex.getName());
                GLES20.glUniform1i(texHandle, _tex.getUnitNumber());
            }
        }

    /**
     * Same flow as linkTexture, for a framebuffer's color texture, always bound to the
     * GL_TEXTURE_2D target. It is skipped when the texture name is 0, a value glGenTextures never
     * returns. A null argument throws NullPointerException.
     */
    public void linkTextureFrameBuffer(FrameBuffer _tex, String uniformName)
    {
        if(_tex.getTextureName() != 0)
        {
            GLES20.glUseProgram(program_Handle);

            int texHandle = GLES20.glGetUniformLocation(program_Handle, uniformName);

            GLES20.glActiveTexture(_tex.getUnitName());
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _tex.getTextureName());
            GLES20.glUniform1i(texHandle, _tex.getUnitNumber());
        }
    }

        /**
         * Binds a_color as 4 floats (RGBA) per vertex. The location is not cached, so each call
         * looks it up and enables it again, and there is no relink variant.
         */
        public void linkColorBuffer(FloatBuffer _dataBuffer) {

            GLES20.glUseProgram(program_Handle);

            int colorHandle = GLES20.glGetAttribLocation(program_Handle, "a_color");

            GLES20.glEnableVertexAttribArray(colorHandle);

            GLES20.glVertexAttribPointer(
                    colorHandle,
                    4,
                    GLES20.GL_FLOAT,
                    false,
                    0,
                    _dataBuffer);
        }

        /**
         * Binds a_normal as 3 floats per vertex, with the same per-call lookup as linkColorBuffer.
         */
        public void linkNormalBuffer(FloatBuffer _dataBuffer) {

            GLES20.glUseProgram(program_Handle);

            int normalHandle = GLES20.glGetAttribLocation(program_Handle, "a_normal");

            GLES20.glEnableVertexAttribArray(normalHandle);

            GLES20.glVertexAttribPointer(
            normalHandle,
            3,
            GLES20.GL_FLOAT,
            false,
            0,
            _dataBuffer);
        }

        /**
         * Uploads one 4x4 matrix from offset 0, so the array needs at least 16 floats. ES 2.0
         * requires transpose to be false, so the values must be column-major.
         */
        public void linkModelViewProjectionMatrix(float[] _ModelViewProjection){

            GLES20.glUseProgram(program_Handle);

            int MVMhandle = GLES20.glGetUniformLocation(program_Handle, "u_modelViewProjectionMatrix");

            GLES20.glUniformMatrix4fv(
                    MVMhandle,
                    1,
                    false,
                    _ModelViewProjection,
                    0);
        }

        /**
         * Same upload as the MVP matrix, to u_modelMatrix.
         */
        public void linkModelMatrix(float[] _ModelMatrix)
        {
            GLES20.glUseProgram(program_Handle);

            int MMhandle = GLES20.glGetUniformLocation(program_Handle, "u_modelMatrix");

            GLES20.glUniformMatrix4fv(
                    MMhandle,
                    1,
                    false,
                    _ModelMatrix,
                    0);
        }

        /**
         * Sets the vec3 uniform u_camera, looking up its location on every call.
         */
        public void linkCamera(float _camPosX, float _camPosY, float _camPosZ)
        {
            GLES20.glUseProgram(program_Handle);

            int camHandle = GLES20.glGetUniformLocation(program_Handle, "u_camera");

            GLES20.glUniform3f(camHandle, _camPosX, _camPosY, _camPosZ);
        }

        /**
         * Sets the vec3 uniform u_lightPosition, looking up its location on every call.
         */
        public void linkLightSource(float _lightPosX, float _lightPosY, float _lightPosZ)
        {
            GLES20.glUseProgram(program_Handle);

            int lightHandle = GLES20.glGetUniformLocation(program_Handle, "u_lightPosition");

            GLES20.glUniform3f(lightHandle, _lightPosX, _lightPosY, _lightPosZ);
        }


    /**
     * Only looks up locations and does not call glUseProgram. The lookup names the program
     * explicitly, so it works whichever program is current, but it must follow linking.
     */
    public void Init1float(){

        floatHandle1 = GLES20.glGetUniformLocation(program_Handle, "u_float1");


    }
    /**
     * Each larger Init repeats the lookups of the smaller ones, so calling the largest one needed
     * is enough.
     */
    public void Init2float(){

        floatHandle1 = GLES20.glGetUniformLocation(program_Handle, "u_float1");
        floatHandle2 = GLES20.glGetUniformLocation(program_Handle, "u_float2");


    }
    public void Init3float(){

        floatHandle1 = GLES20.glGetUniformLocation(program_Handle, "u_float1");
        floatHandle2 = GLES20.glGetUniformLocation(program_Handle, "u_float2");
        floatHandle3 = GLES20.glGetUniformLocation(program_Handle, "u_float3");


    }

    /**
     * There is no Init4float, so u_float4 is looked up only by this method and the larger ones.
     */
    public void Init5float(){

        floatHandle1 = GLES20.glGetUniformLocation(program_Handle, "u_float1");
        floatHandle2 = GLES20.glGetUniformLocation(program_Handle, "u_float2");
        floatHandle3 = GLES20.glGetUniformLocation(program_Handle, "u_float3");
        floatHandle4 = GLES20.glGetUniformLocation(program_Handle, "u_float4");
        floatHandle5 = GLES20.glGetUniformLocation(program_Handle, "u_float5");

    }

    /**
     * Covers u_float1 to u_float10. SendFloat11ToShader and higher still need Init20float.
     */
    public void Init10float(){

        floatHandle1 = GLES20.glGetUniformLocation(program_Handle, "u_float1");
        floatHandle2 = GLES20.glGetUniformLocation(program_Handle, "u_float2");
        floatHandle3 = GLES20.glGetUniformLocation(program_Handle, "u_float3");
        floatHandle4 = GLES20.glGetUniformLocation(program_Handle, "u_float4");
        floatHandle5 = GLES20.glGetUniformLocation(program_Handle, "u_float5");
        floatHandle6 = GLES20.glGetUniformLocation(program_Handle, "u_float6");
        floatHandle7 = GLES20.glGetUniformLocation(program_Handle, "u_float7");
        floatHandle8 = GLES20.glGetUniformLocation(program_Handle, "u_float8");
        floatHandle9 = GLES20.glGetUniformLocation(program_Handle, "u_float9");
        floatHandle10 = GLES20.glGetUniformLocation(program_Handle, "u_float10");

    }

    /**
     * The only method that fills floatHandle11 to floatHandle20.
     */
    public void Init20float(){

        floatHandle1 = GLES20.glGetUniformLocation(program_Handle, "u_float1");
        floatHandle2 = GLES20.glGetUniformLocation(program_Handle, "u_float2");
        floatHandle3 = GLES20.glGetUniformLocation(program_Handle, "u_float3");
        floatHandle4 = GLES20.glGetUniformLocation(program_Handle, "u_float4");
        floatHandle5 = GLES20.glGetUniformLocation(program_Handle, "u_float5");
        floatHandle6 = GLES20.glGetUniformLocation(program_Handle, "u_float6");
        floatHandle7 = GLES20.glGetUniformLocation(program_Handle, "u_float7");
        floatHandle8 = GLES20.glGetUniformLocation(program_Handle, "u_float8");
        floatHandle9 = GLES20.glGetUniformLocation(program_Handle, "u_float9");
        floatHandle10 = GLES20.glGetUniformLocation(program_Handle, "u_float10");
        floatHandle11 = GLES20.glGetUniformLocation(program_Handle, "u_float11");
        floatHandle12 = GLES20.glGetUniformLocation(program_Handle, "u_float12");
        floatHandle13 = GLES20.glGetUniformLocation(program_Handle, "u_float13");
        floatHandle14 = GLES20.glGetUniformLocation(program_Handle, "u_float14");
        floatHandle15 = GLES20.glGetUniformLocation(program_Handle, "u_float15");
        floatHandle16 = GLES20.glGetUniformLocation(program_Handle, "u_float16");
        floatHandle17 = GLES20.glGetUniformLocation(program_Handle, "u_float17");
        floatHandle18 = GLES20.glGetUniformLocation(program_Handle, "u_float18");
        floatHandle19 = GLES20.glGetUniformLocation(program_Handle, "u_float19");
        floatHandle20 = GLES20.glGetUniformLocation(program_Handle, "u_float20");

    }

    /**
     * glUniform1f writes to whichever program is current, not necessarily this one. Call
     * useProgram or a link method on this shader first, and an Init method before that.
     */
    public void SendFloat1ToShader(float _Float1Val)
    {
        GLES20.glUniform1f(floatHandle1, _Float1Val);

    }

    public void SendFloat2ToShader(float _Float2Val)
    {
        GLES20.glUniform1f(floatHandle2, _Float2Val);

    }

    public void SendFloat3ToShader(float _Float3Val)
    {
        GLES20.glUniform1f(floatHandle3, _Float3Val);

    }

    public void SendFloat4ToShader(float _Float4Val)
    {
        GLES20.glUniform1f(floatHandle4, _Float4Val);

    }

    /**
     * Needs Init5float, Init10float or Init20float to have stored floatHandle5.
     */
    public void SendFloat5ToShader(float _Float5Val)
    {
        GLES20.glUniform1f(floatHandle5, _Float5Val);

    }

    /**
     * floatHandle6 to floatHandle10 are set only by Init10float or Init20float.
     */
    public void SendFloat6ToShader(float _Float6Val)
    {
        GLES20.glUniform1f(floatHandle6, _Float6Val);

    }

    public void SendFloat7ToShader(float _Float7Val)
    {
        GLES20.glUniform1f(floatHandle7, _Float7Val);

    }

    public void SendFloat8ToShader(float _Float8Val)
    {
        GLES20.glUniform1f(floatHandle8, _Float8Val);

    }

    public void SendFloat9ToShader(float _Float9Val)
    {
        GLES20.glUniform1f(floatHandle9, _Float9Val);

    }

    public void SendFloat10ToShader(float _Float10Val)
    {
        GLES20.glUniform1f(floatHandle10, _Float10Val);

    }

    /**
     * floatHandle11 and above are set only by Init20float, so without it these writes target
     * location 0.
     */
    public void SendFloat11ToShader(float _Float11Val)
    {
        GLES20.glUniform1f(floatHandle11, _Float11Val);

    }

    public void SendFloat12ToShader(float _Float12Val)
    {
        GLES20.glUniform1f(floatHandle12, _Float12Val);

    }

    public void SendFloat13ToShader(float _Float13Val)
    {
        GLES20.glUniform1f(floatHandle13, _Float13Val);

    }

    public void SendFloat14ToShader(float _Float14Val)
    {
        GLES20.glUniform1f(floatHandle14, _Float14Val);

    }

    public void SendFloat15ToShader(float _Float15Val)
    {
        GLES20.glUniform1f(floatHandle15, _Float15Val);

    }

    public void SendFloat16ToShader(float _Float16Val)
    {
        GLES20.glUniform1f(floatHandle16, _Float16Val);

    }

    public void SendFloat17ToShader(float _Float17Val)
    {
        GLES20.glUniform1f(floatHandle17, _Float17Val);

    }

    public void SendFloat18ToShader(float _Float18Val)
    {
        GLES20.glUniform1f(floatHandle18, _Float18Val);

    }

    public void SendFloat19ToShader(float _Float19Val)
    {
        GLES20.glUniform1f(floatHandle19, _Float19Val);

    }

    public void SendFloat20ToShader(float _Float20Val)
    {
        GLES20.glUniform1f(floatHandle20, _Float20Val);

    }

    /**
     * The int is widened to float, so u_width must be declared float in GLSL. A width of 1080
     * arrives as 1080.0.
     */
    public void linkScreenWidth(int width){

        GLES20.glUseProgram(program_Handle);

        int widthHandle = GLES20.glGetUniformLocation(program_Handle, "u_width");

        GLES20.glUniform1f(widthHandle, width);


    }

    /**
     * Same conversion as linkScreenWidth. The height reaches u_height as a float.
     */
    public void linkScreenHeight(int height){

        GLES20.glUseProgram(program_Handle);

        int heightHandle = GLES20.glGetUniformLocation(program_Handle, "u_height");

        GLES20.glUniform1f(heightHandle, height);


    }

    /**
     * Makes this program current, which SendFloatN needs whenever another program has been used
     * since this shader's last link call.
     */
    public void useProgram(){

        GLES20.glUseProgram(program_Handle);

    }

}
