#version 330

uniform sampler2D InSampler;

// Written by Saturation.values(): three floats and a pad word.
layout(std140) uniform SaturationConfig {
    float Saturation;
    float Contrast;
    float Brightness;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 color = texture(InSampler, texCoord);
    float grey = dot(color.rgb, vec3(0.2126, 0.7152, 0.0722));
    // 0 is grey, 1 the picture as it was, 2 twice as far from grey
    vec3 rgb = mix(vec3(grey), color.rgb, Saturation);
    rgb = (rgb - 0.5) * Contrast + 0.5 + Brightness;
    fragColor = vec4(clamp(rgb, 0.0, 1.0), 1.0);
}
