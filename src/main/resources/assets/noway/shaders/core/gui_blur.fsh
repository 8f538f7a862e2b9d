#version 330

#moj_import <minecraft:dynamictransforms.glsl>

uniform sampler2D Sampler0;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

// Box blur: the mean of the (2R+1) x (2R+1) texels around the sample, tinted like gui_textured.
const int R = 4;

void main() {
    vec2 texel = 1.0 / vec2(textureSize(Sampler0, 0));
    vec4 sum = vec4(0.0);
    for (int y = -R; y <= R; y++) {
        for (int x = -R; x <= R; x++) {
            sum += texture(Sampler0, texCoord0 + vec2(x, y) * texel);
        }
    }
    vec4 color = sum / float((2 * R + 1) * (2 * R + 1)) * vertexColor;
    if (color.a == 0.0) {
        discard;
    }
    fragColor = color * ColorModulator;
}
