// Line chart of the rate charts (en/index.html, chs/index.html), driven by ChartWebView:
// clear(), addSeries(name), setData(yValues, xValues, seriesIndex), setVTestData(yValues,
// seriesIndex) and getFullCanvasDataURL(). The page sets TEXT = {x: ..., y: ...} (axis titles).
var COLORS = ['#E53935', '#1E88E5', '#43A047', '#FB8C00', '#8E24AA', '#00ACC1', '#6D4C41',
    '#D81B60', '#7CB342', '#546E7A'];
var canvas = document.getElementById('chart');
var series = [];

function clear() {
    series = [];
    draw();
}

function addSeries(name) {
    series.push({name: name, x: [], y: []});
    draw();
}

// Replaces the points of one series; x[i] and y[i] make one point.
function setData(y, x, index) {
    if (!series[index]) {
        series[index] = {name: '', x: [], y: []};
    }
    series[index].x = x;
    series[index].y = y;
    draw();
}

// Values only: the sample number is the x value.
function setVTestData(y, index) {
    setData(y, y.map(function (v, i) { return i; }), index);
}

function getFullCanvasDataURL() {
    return canvas.toDataURL('image/png');
}

// Round step for about five grid lines up to max
function step(max) {
    var raw = max / 5, p = Math.pow(10, Math.floor(Math.log(raw) / Math.LN10)), n = raw / p;
    return (n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10) * p;
}

function label(v) {
    return Math.abs(v) >= 100 || v === Math.round(v) ? String(Math.round(v)) : v.toFixed(1);
}

function draw() {
    var w = canvas.width = window.innerWidth || 640, h = canvas.height = window.innerHeight || 360;
    var ctx = canvas.getContext('2d');
    ctx.fillStyle = '#FFFFFF';
    ctx.fillRect(0, 0, w, h);
    ctx.font = '11px sans-serif';

    // legend, one line at the top
    var lx = 8, live = series.filter(function (s) { return s; });
    series.forEach(function (s, i) {
        if (!s) return;
        ctx.fillStyle = COLORS[i % COLORS.length];
        ctx.fillRect(lx, 8, 12, 3);
        ctx.fillStyle = '#333333';
        ctx.fillText(s.name, lx + 16, 13);
        lx += 24 + ctx.measureText(s.name).width;
    });

    var maxX = 1, maxY = 1;
    live.forEach(function (s) {
        s.x.forEach(function (v) { if (v > maxX) maxX = v; });
        s.y.forEach(function (v) { if (v > maxY) maxY = v; });
    });
    var sx = step(maxX), sy = step(maxY);
    maxX = Math.ceil(maxX / sx) * sx;
    maxY = Math.ceil(maxY / sy) * sy;

    var left = 44, right = w - 10, top = 24, bottom = h - 34;
    if (right <= left || bottom <= top) return;
    function px(v) { return left + (right - left) * v / maxX; }
    function py(v) { return bottom - (bottom - top) * v / maxY; }

    // grid and axis numbers
    ctx.strokeStyle = '#E0E0E0';
    ctx.fillStyle = '#666666';
    ctx.lineWidth = 1;
    ctx.textAlign = 'right';
    for (var v = 0; v <= maxY + sy / 2; v += sy) {
        ctx.beginPath(); ctx.moveTo(left, py(v)); ctx.lineTo(right, py(v)); ctx.stroke();
        ctx.fillText(label(v), left - 4, py(v) + 4);
    }
    ctx.textAlign = 'center';
    for (v = 0; v <= maxX + sx / 2; v += sx) {
        ctx.beginPath(); ctx.moveTo(px(v), top); ctx.lineTo(px(v), bottom); ctx.stroke();
        ctx.fillText(label(v), px(v), bottom + 14);
    }
    ctx.fillText(TEXT.x, (left + right) / 2, h - 4);
    ctx.save();
    ctx.translate(10, (top + bottom) / 2);
    ctx.rotate(-Math.PI / 2);
    ctx.fillText(TEXT.y, 0, 0);
    ctx.restore();
    ctx.strokeStyle = '#999999';
    ctx.strokeRect(left, top, right - left, bottom - top);

    // the series
    ctx.lineWidth = 2;
    series.forEach(function (s, i) {
        if (!s || s.y.length === 0) return;
        ctx.strokeStyle = ctx.fillStyle = COLORS[i % COLORS.length];
        ctx.beginPath();
        for (var k = 0; k < s.y.length; k++) {
            if (k === 0) ctx.moveTo(px(s.x[k]), py(s.y[k]));
            else ctx.lineTo(px(s.x[k]), py(s.y[k]));
        }
        ctx.stroke();
        if (s.y.length === 1) ctx.fillRect(px(s.x[0]) - 2, py(s.y[0]) - 2, 4, 4);
    });
}

window.onresize = draw;
draw();
