/*
 * Math helpers evaluated before each JSMathFunction script.
 * Number.prototype.sub subtracts exactly in decimal: both numbers are scaled to whole numbers by
 * the larger count of decimal places, so (1.0).sub(0.9) gives 0.1 where 1.0-0.9 does not.
 */
function decimalPlaces(num) {
	// numbers below 1e-6 are written in exponent form, such as "1.5e-7"
	var parts = num.toString().split('e');
	var dot = parts[0].indexOf('.');
	var places = (dot < 0 ? 0 : parts[0].length - dot - 1) - (parts.length > 1 ? Number(parts[1]) : 0);
	return Math.max(places, 0);
}

Number.prototype.sub = function (arg) {
	var places = Math.max(decimalPlaces(this), decimalPlaces(arg));
	var scale = Math.pow(10, places);
	return (Math.round(this * scale) - Math.round(arg * scale)) / scale;
};
