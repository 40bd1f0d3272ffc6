// STAND-IN for Essentia's `essentia_streaming_extractor_music` (the real C++ binary is not
// packaged here). Used by Diggo's EssentiaAnalyzer in tests and development only.
//
// Usage: node extractor.mjs <audioFile> <outputJson>
//
// Decodes the audio with ffmpeg (from the PATH) to 44.1 kHz float PCM, runs essentia.js's real
// algorithms on it (RhythmExtractor2013 with the 'degara' beat tracker, the music extractor's
// default, Danceability, HPCP + Key with the "edma" profile, LoudnessEBUR128, DynamicComplexity)
// and writes the subset of the music extractor's JSON report that Diggo reads:
//   rhythm.bpm, rhythm.danceability,
//   tonal.key_edma.{key,scale,strength,first_to_second_relative_strength},
//   lowlevel.loudness_ebu128.integrated, lowlevel.dynamic_complexity
// Exit code 0 on success, 1 on failure (message on stderr), like the real extractor.

import { spawn } from 'node:child_process';
import { writeFileSync } from 'node:fs';
import essentiaPkg from 'essentia.js';

const SAMPLE_RATE = 44100;
const FRAME_SIZE = 4096;
const HOP_SIZE = 2048;

/** Decodes `file` to interleaved stereo float32 PCM at SAMPLE_RATE with ffmpeg. */
function decode(file) {
  return new Promise((resolve, reject) => {
    const ffmpeg = spawn(process.env.FFMPEG || 'ffmpeg', [
      '-v', 'error', '-nostdin', '-i', file,
      '-vn', '-f', 'f32le', '-acodec', 'pcm_f32le', '-ac', '2', '-ar', String(SAMPLE_RATE), 'pipe:1',
    ], { stdio: ['ignore', 'pipe', 'pipe'] });
    const chunks = [];
    let stderr = '';
    ffmpeg.stdout.on('data', (c) => chunks.push(c));
    ffmpeg.stderr.on('data', (c) => { stderr += c; });
    ffmpeg.on('error', reject);
    ffmpeg.on('close', (code) => {
      if (code !== 0) {
        reject(new Error(`ffmpeg exited with ${code}: ${stderr.trim()}`));
        return;
      }
      const buf = Buffer.concat(chunks);
      const interleaved = new Float32Array(buf.buffer, buf.byteOffset, Math.floor(buf.length / 4));
      const n = Math.floor(interleaved.length / 2);
      const left = new Float32Array(n);
      const right = new Float32Array(n);
      for (let i = 0; i < n; i++) {
        left[i] = interleaved[2 * i];
        right[i] = interleaved[2 * i + 1];
      }
      resolve({ left, right });
    });
  });
}

/** Frees the Emscripten vectors of an algorithm result (or a single vector). */
function free(...values) {
  for (const v of values) {
    if (v && typeof v.delete === 'function') {
      v.delete();
    }
  }
}

/** Mean HPCP (36 bins) over the frames of `mono`, as the music extractor feeds to Key. */
function meanHpcp(essentia, mono) {
  const sum = new Float64Array(36);
  let frames = 0;
  for (let start = 0; start + FRAME_SIZE <= mono.length; start += HOP_SIZE) {
    const frame = essentia.arrayToVector(mono.subarray(start, start + FRAME_SIZE));
    const windowed = essentia.Windowing(frame, true, FRAME_SIZE, 'blackmanharris62').frame;
    const spectrum = essentia.Spectrum(windowed, FRAME_SIZE).spectrum;
    const peaks = essentia.SpectralPeaks(spectrum, 0.00001, 3500, 60, 20, 'magnitude', SAMPLE_RATE);
    const hpcp = essentia.HPCP(peaks.frequencies, peaks.magnitudes, true, 500, 8, 3500, false, 20,
        false, 'unitMax', 440, SAMPLE_RATE, 36, 'cosine', 1).hpcp;
    const values = essentia.vectorToArray(hpcp);
    for (let i = 0; i < 36; i++) {
      sum[i] += values[i];
    }
    frames++;
    free(frame, windowed, spectrum, peaks.frequencies, peaks.magnitudes, hpcp);
  }
  if (frames === 0) {
    return null;
  }
  const max = Math.max(...sum);
  return Float32Array.from(sum, (v) => (max > 0 ? v / max : 0));
}

function finite(value) {
  return Number.isFinite(value) ? value : null;
}

async function main() {
  const [audioFile, outputJson] = process.argv.slice(2);
  if (!audioFile || !outputJson) {
    process.stderr.write('usage: essentia_streaming_extractor_music <audioFile> <outputJson>\n');
    process.exit(1);
  }
  const { left, right } = await decode(audioFile);
  if (left.length < FRAME_SIZE) {
    throw new Error('audio too short to analyse');
  }
  const mono = Float32Array.from(left, (l, i) => (l + right[i]) / 2);

  const essentia = new essentiaPkg.Essentia(essentiaPkg.EssentiaWASM);
  const signal = essentia.arrayToVector(mono);

  const rhythm = essentia.RhythmExtractor2013(signal, 208, 'degara', 40);
  const danceability = essentia.Danceability(signal, 8800, 310, SAMPLE_RATE, 1.1);
  const dynamic = essentia.DynamicComplexity(signal, 0.2, SAMPLE_RATE);

  const leftVec = essentia.arrayToVector(left);
  const rightVec = essentia.arrayToVector(right);
  const loudness = essentia.LoudnessEBUR128(leftVec, rightVec, 0.1, SAMPLE_RATE, false);

  const tonal = {};
  const pcp = meanHpcp(essentia, mono);
  if (pcp) {
    const pcpVec = essentia.arrayToVector(pcp);
    const key = essentia.Key(pcpVec, 4, 36, 'edma', 0.6, false, true, true);
    tonal.key_edma = {
      key: key.key,
      scale: key.scale,
      strength: finite(key.strength),
      first_to_second_relative_strength: finite(key.firstToSecondRelativeStrength),
    };
    free(pcpVec);
  }

  const report = {
    lowlevel: {
      loudness_ebu128: { integrated: finite(loudness.integratedLoudness) },
      dynamic_complexity: finite(dynamic.dynamicComplexity),
    },
    rhythm: {
      bpm: finite(rhythm.bpm),
      danceability: finite(danceability.danceability),
    },
    tonal,
  };
  writeFileSync(outputJson, JSON.stringify(report, null, 2));
  essentia.shutdown();
}

main().catch((e) => {
  process.stderr.write(`essentia stand-in: ${e && e.stack ? e.stack : e}\n`);
  process.exit(1);
});
