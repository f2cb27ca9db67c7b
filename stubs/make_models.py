"""Stand-in for the trained Urdu models, which can't be had here.

Writes tiny ONNX models with the same inputs and outputs as the real ones, and their vocabularies,
into OUT/tts and OUT/asr (the build packs OUT into the app's assets):
- tts/matcha.onnx: x int64 [1,L] (+ x_lengths, scales) -> mel [1,80,L], a fixed row per token id;
- tts/vocos.onnx: mels [1,80,T] -> magnitude, x (cos), y (sin), each [1,513,T];
- asr/urdu-ctc.onnx: input_values [1,N] -> logits [1,N/320,vocab]; frame kernel k is a cosine of
  k cycles a frame (the blank's is zero), so a tone of k cycles a frame spells token k.
Run with Debian's python3 (python3-onnx): python3 make_models.py OUT
"""
import json
import os
import sys

import numpy as np
from onnx import TensorProto, helper, numpy_helper, save

LETTERS = list("ابپتٹثجچحخدڈذرڑزژسشصضطظعغفقکگلمنںوہھءیے")
FRAME, MELS, BINS = 320, 80, 513
rng = np.random.RandomState(7)


def model(name, nodes, inputs, outputs, weights):
    graph = helper.make_graph(nodes, name, inputs, outputs,
                              [numpy_helper.from_array(w.astype(np.float32) if w.dtype == np.float64 else w, n)
                               for n, w in weights.items()])
    return helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])


def matcha(vocab_size):
    table = rng.randn(vocab_size, MELS)
    return model("matcha", [helper.make_node("Gather", ["table", "x"], ["rows"]),
                            helper.make_node("Transpose", ["rows"], ["mel"], perm=[0, 2, 1])],
                 [helper.make_tensor_value_info("x", TensorProto.INT64, [1, "L"]),
                  helper.make_tensor_value_info("x_lengths", TensorProto.INT64, [1]),
                  helper.make_tensor_value_info("scales", TensorProto.FLOAT, [2])],
                 [helper.make_tensor_value_info("mel", TensorProto.FLOAT, [1, MELS, "L"])],
                 {"table": table})


def vocos():
    return model("vocos", [helper.make_node("MatMul", ["gain", "mels"], ["g"]),
                           helper.make_node("Sigmoid", ["g"], ["magnitude"]),
                           helper.make_node("MatMul", ["turn", "mels"], ["phase"]),
                           helper.make_node("Cos", ["phase"], ["x"]),
                           helper.make_node("Sin", ["phase"], ["y"])],
                 [helper.make_tensor_value_info("mels", TensorProto.FLOAT, [1, MELS, "T"])],
                 [helper.make_tensor_value_info(n, TensorProto.FLOAT, [1, BINS, "T"]) for n in ("magnitude", "x", "y")],
                 {"gain": rng.randn(BINS, MELS) * 0.3, "turn": rng.randn(BINS, MELS)})


def ctc(vocab_size):
    n = np.arange(FRAME)
    kernel = np.array([np.cos(2 * np.pi * k * n / FRAME) if k else np.zeros(FRAME) for k in range(vocab_size)])
    return model("urdu-ctc", [helper.make_node("Unsqueeze", ["input_values", "axis"], ["wave"]),
                              helper.make_node("Conv", ["wave", "kernel"], ["c"], kernel_shape=[FRAME], strides=[FRAME]),
                              helper.make_node("Transpose", ["c"], ["logits"], perm=[0, 2, 1])],
                 [helper.make_tensor_value_info("input_values", TensorProto.FLOAT, [1, "N"])],
                 [helper.make_tensor_value_info("logits", TensorProto.FLOAT, [1, "F", vocab_size])],
                 {"kernel": kernel.reshape(vocab_size, 1, FRAME), "axis": np.array([1], dtype=np.int64)})


def main(out):
    os.makedirs(os.path.join(out, "tts"), exist_ok=True)
    os.makedirs(os.path.join(out, "asr"), exist_ok=True)
    symbols = LETTERS + [" "]  # id 0 is the blank in both vocabularies
    with open(os.path.join(out, "tts", "vocab.json"), "w", encoding="utf-8") as f:
        json.dump({s: i + 1 for i, s in enumerate(symbols)}, f, ensure_ascii=False)
    with open(os.path.join(out, "asr", "urdu-vocab.json"), "w", encoding="utf-8") as f:
        json.dump({"tokens": ["<blank>"] + symbols, "blank": 0, "space": len(symbols)}, f, ensure_ascii=False)
    save(matcha(len(symbols) + 1), os.path.join(out, "tts", "matcha.onnx"))
    save(vocos(), os.path.join(out, "tts", "vocos.onnx"))
    save(ctc(len(symbols) + 1), os.path.join(out, "asr", "urdu-ctc.onnx"))


if __name__ == "__main__":
    main(sys.argv[1])
